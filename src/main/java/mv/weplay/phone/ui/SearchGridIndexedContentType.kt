package mv.weplay.phone.ui

/** Content type for indexed grid items: always null. */
class SearchGridIndexedContentType<T>(
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // Null for null and non-null elements alike; bad indices still throw.
        return items[p1]?.let { null }
    }
}
