/*
 * Holds one person's name, optional details and their list of items.
 */
package mv.weplay.tv.net

/**
 * Photo, known-for and biography are nullable; items is non-null.
 */
data class PersonPage(
    val name: String,
    val photoUrl: String?,
    val knownFor: String?,
    val biography: String?,
    val items: List<Item>,
)
