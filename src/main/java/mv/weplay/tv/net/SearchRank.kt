package mv.weplay.tv.net

/** Client-side relevance ranking of title search results. */

private val ARTICLES = Regex("^(the|a|an)\\s+")
private val SPACES = Regex("\\s+")

/** Lowercase, trim, collapse whitespace, strip a leading article. */
fun normalizeTitle(s: String): String =
    ARTICLES.replaceFirst(SPACES.replace(s.lowercase().trim(), " "), "")

/** 0 exact · 1 prefix · 2 word-boundary · 3 anywhere. Stable sort keeps source order within a tier. */
private fun tier(queryNorm: String, name: String): Int {
    // Titles are normalized like the query, so "The Matrix" is an exact match for "matrix".
    val n = normalizeTitle(name)
    return when {
        n == queryNorm -> 0
        n.startsWith(queryNorm) -> 1
        // The leading space limits this to a word start inside the title: "war" matches "star
        // wars" here.
        n.contains(" " + queryNorm) -> 2
        else -> 3
    }
}

/** Sort by relevance to the query. Blank query → unchanged (no relevance). */
fun rankSearchResults(term: String, items: List<Item>): List<Item> {
    val q = normalizeTitle(term)
    if (q.isEmpty()) return items
    return items.sortedWith { a, b -> tier(q, a.name).compareTo(tier(q, b.name)) }
}
