/*
 * Pairs each sort choice's display label with its sortBy value, which may list several
 * comma-separated fields, and its direction.
 */
package mv.weplay.phone.ui

internal enum class SortMode(val label: String, val sortBy: String, val order: String) {
    Recent("Recently Added", "DateCreated", "Descending"),
    Newest("Newest", "PremiereDate,SortName", "Descending"),
    TopRated("Top Rated", "CommunityRating,SortName", "Descending"),
    AZ("A–Z", "SortName", "Ascending"),
}
