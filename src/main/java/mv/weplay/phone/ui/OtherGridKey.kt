package mv.weplay.phone.ui

private class OtherGridKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Maps an index to its item's key; index must lie within items.
     */
    override fun invoke(index: Int) = key(items[index])
}
