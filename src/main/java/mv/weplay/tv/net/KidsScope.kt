package mv.weplay.tv.net

/**
 * Library ids of the kid-safe section.
 */
object KidsScope {
    /** Kids "Movies" library. */
    const val MOVIES = "7025"

    /** Kids "Series" library. */
    const val SERIES = "77371"

    fun isKidsLibrary(id: String?): Boolean = id == MOVIES || id == SERIES

    /** The kid library an item of type [type] lives under for this profile. null = passthrough. */
    fun parentFor(kid: Boolean, type: String): String? {
        // Profiles that are not kid profiles get no parent library.
        if (!kid) return null
        // Only types containing "Series" map to SERIES, and every other type falls under MOVIES.
        return if (type.contains("Series")) SERIES else MOVIES
    }
}
