package mv.weplay.phone.ui

// Maps an item index to the key of the item at that index.
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws; the key function receives the item itself.
        return key(items[index])
    }
}
