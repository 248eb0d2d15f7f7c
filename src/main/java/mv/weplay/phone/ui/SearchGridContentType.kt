package mv.weplay.phone.ui

/** Maps a grid index to the content type of the item at that index. */
class SearchGridContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    /**
     * Lookup by position, so items must match the grid's count.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
