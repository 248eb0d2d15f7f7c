package mv.weplay.tv.net

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import mv.weplay.tv.net.Api.Companion.enc
import mv.weplay.tv.net.Api.Companion.parentParam

/**
 * Search for catalog items matching [term]. Runs the Emby search-term lookup
 * and, alongside it, a name-starts-with lookup restricted to Movies+Series;
 * the second lookup's new items are appended to the first, the result is
 * filtered for a kid user and then ranked.
 *
 * The secondary call is `runCatching`-wrapped so it can never fail the whole search.
 */
internal suspend fun Api.searchTitles(term: String, includeTypes: String, parentId: String?, userId: String): List<Item> = coroutineScope {
    // Both lookups run concurrently; a failure in the primary lookup propagates from await and
    // cancels the scope, secondary included.
    val primary = async {
        val path = "/api/emby/Users/${enc(userId)}/Items?SearchTerm=${enc(term)}" +
            "&Recursive=true&IncludeItemTypes=${enc(includeTypes)}&Limit=48" +
            "&Fields=PrimaryImageAspectRatio,ProductionYear,Overview,SeriesInfo,ParentBackdropImageTags,OfficialRating,ChildCount&ImageTypeLimit=1&EnableImageTypes=Primary" + parentParam(parentId)
        getItems(path)
    }
    // Merge a name-starts-with lookup (Movies+Series only) on the normalized title.
    val key = normalizeTitle(term)
    val kinds = includeTypes.split(',').filter {
        it == "Movie" || it == "Series"
    }
    val secondary = async {
        // Skips the request when the normalized term is empty or includeTypes names neither Movie
        // nor Series.
        if (key.isEmpty() || kinds.isEmpty()) emptyList()
        else runCatching {
            val path = "/api/emby/Users/${enc(userId)}/Items?NameStartsWith=${enc(key)}" +
                "&Recursive=true&IncludeItemTypes=${enc(kinds.joinToString(","))}&Limit=24" +
                "&Fields=PrimaryImageAspectRatio,ProductionYear,Overview,SeriesInfo,ParentBackdropImageTags,OfficialRating,ChildCount&ImageTypeLimit=1&EnableImageTypes=Primary" + parentParam(parentId)
            getItems(path)
        }.getOrDefault(emptyList())
    }
    val primaryItems = primary.await()
    val seen = primaryItems.mapTo(HashSet()) { it.id }
    // Primary order is kept and secondary items already seen by id are dropped; e.g. primary [1,2]
    // plus secondary [2,3] gives [1,2,3].
    val merged = primaryItems + secondary.await().filter { it.id !in seen }
    // Filter the merged list for a kid user.
    val safe = if (kidList(parentId)) kidSafe(userId, merged, true) else merged
    rankSearchResults(term, safe)
}
