package mv.weplay.phone.ui

private class PosterGridContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Looks up the item at index and returns its content type, possibly null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
