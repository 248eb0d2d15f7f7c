package mv.weplay.tv.net

/**
 * Determines whether a library item qualifies as kid-safe, based on its official rating.
 *
 * It is deliberately conservative: an item is kept only if its rating is on the white-list
 * ([KID_SAFE_RATINGS]). No rating, or a bogus one, means the item is dropped.
 */
object KidRatings {

    /**
     * Rating codes that mark a title as kid-appropriate. Matched against the canonical
     * (normalized) form, so lowercase / spaced / country-prefixed variants normalize back to a
     * single key.
     */
    val KID_SAFE_RATINGS = listOf(
        "G", "PG",
        "TV-Y", "TV-Y7", "TV-Y7-FV", "TV-G", "TV-PG",
        "U", "UC",
        "C", "C8",
        "L", "TP", "ATP", "AL",
        "FSK 0", "FSK 6",
        "0", "6", "7", "10",
        "0+", "6+", "7+", "10+",
    )

    /** "RATED R" -> "R" */
    private val RATED_PREFIX = Regex("^RATED\\s+")

    /**
     * Leading country code "UK:", "DE-", "AT/" etc without swallowing the TV prefix in "TV-G".
     */
    private val COUNTRY_PREFIX = Regex("^([A-Z]{2})\\s*[-:/]\\s*")

    /** Whitespace, dashes and underscores, dropped from the canonical form. */
    private val SEPARATORS = Regex("[\\s\\-_]+")

    /**
     * Canonical forms collapse any of these onto the same key before the white-list check:
     *   "0+" -> "0+"
     *   "TV-PG" -> "TVPG"
     *   " fsk 6 " -> "FSK6"
     */
    fun canonical(raw: String?): String {
        // A null rating becomes an empty string here, so every later step runs on non-null text.
        var r = raw?.trim()?.uppercase().orEmpty()
        // Strip the common "rated " prefix used by some feeds.
        r = r.replace(RATED_PREFIX, "")
        // Strip a leading country code prefix if it isn't part of the "TV-" convention.
        val cm = COUNTRY_PREFIX.find(r)
        // "TV-G" also fits the two-letter prefix pattern, so a "TV" match is kept. "UK: PG" loses
        // "UK: ", while "TV-PG" stays whole and becomes "TVPG".
        if (cm != null && cm.groupValues[1] != "TV") {
            // The spaces around the separator go too, so "DE - FSK 6" becomes "FSK 6".
            r = r.substring(cm.value.length)
        }
        return r.replace(SEPARATORS, "")
    }

    /**
     * The white-list goes through the same normalization as incoming ratings. For example, "FSK 0"
     * is stored as "FSK0" and "TV-Y7-FV" as "TVY7FV". "+" is not a separator, so "0+" and "0" stay
     * distinct keys.
     */
    private val KID_SAFE: Set<String> = KID_SAFE_RATINGS.map { canonical(it) }.toSet()

    // Episodes and seasons take their rating from the owning series.
    private val SERIES_RATED_TYPES = setOf("Episode", "Season")

    /** True when this rating qualifies as kid-safe after normalization. */
    fun isKidSafeRating(raw: String?): Boolean {
        val k = canonical(raw)
        // Null or blank ratings normalize to empty and are always rejected.
        return k.isNotEmpty() && k in KID_SAFE
    }

    /** The id whose official rating decides an item's kid-safety. `null` = cannot determine. */
    fun ratingSourceId(item: Item): String? = when (item.type) {
        in SERIES_RATED_TYPES -> item.seriesId?.takeIf { it.isNotBlank() }
        else -> item.id
    }

    /**
     * True when this item is kid-safe, based on its own rating or, for episodes / seasons,
     * the owning series' rating. Items rated on their own use the rating in [ratings] when one
     * is present, else [Item.officialRating]; episodes and seasons need their series' rating in
     * [ratings].
     */
    fun isKidSafe(item: Item, ratings: Map<String, String?> = emptyMap()): Boolean {
        // An episode or season with no usable series id is never kid-safe.
        val source = ratingSourceId(item) ?: return false
        if (source == item.id) {
            // A key mapped to null still counts as present. That null overrides officialRating and
            // rejects the item, while an absent key falls back to officialRating.
            return isKidSafeRating(if (source in ratings) ratings[source] else item.officialRating)
        }
        // An episode's own officialRating is ignored. If the series is missing from ratings, the
        // item is rejected.
        return isKidSafeRating(ratings[source])
    }

    /** Keep only the titles that qualify as kid-safe. */
    fun keep(items: List<Item>, ratings: Map<String, String?> = emptyMap()): List<Item> =
        items.filter { isKidSafe(it, ratings) }
}
