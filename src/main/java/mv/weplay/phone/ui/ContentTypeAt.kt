package mv.weplay.phone.ui

// Maps an item index to the content type of the item at that index.
class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws; the content type function receives the item itself.
        return contentType(items[index])
    }
}
