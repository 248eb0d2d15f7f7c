package mv.weplay.phone.ui

/** The content scopes the browse screen can show. */
enum class BrowseScope(
    val label: String,
    /** Item types value the scope fetches. */
    val types: String,
    /** A genre passed to the browse query, or null for no genre filter. */
    val genre: String?,
) {
    Movies("Movies", "Movie", null),
    Shows("TV Shows", "Series", null),
    /**
     * Uses the same Series type as Shows, so only the genre filter tells them apart.
     */
    AnimeShows("Anime", "Series", "Anime"),
}
