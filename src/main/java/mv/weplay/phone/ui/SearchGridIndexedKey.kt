package mv.weplay.phone.ui

/** Maps a grid index to the key built from that index and its item. */
class SearchGridIndexedKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    /**
     * The key gets both position and item; p1 must be in range.
     */
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
