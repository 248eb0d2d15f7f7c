package mv.weplay.phone.ui

/** Search scopes with their display label and the item types they query (null for people). */
internal enum class SearchScope(val label: String, val types: String?) {
    /**
     * Types are a comma-separated list of item kinds.
     */
    All("All", "Movie,Series"),
    Movies("Movies", "Movie"),
    Shows("TV Shows", "Series"),
    /**
     * A null types value marks a people search rather than an item-type filter.
     */
    People("People", null),
}
