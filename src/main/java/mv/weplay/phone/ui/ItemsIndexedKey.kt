package mv.weplay.phone.ui

import mv.weplay.tv.net.Item

/**
 * Reads the captured list by index, so an index past its end throws.
 */
object ItemsIndexedKey {
    /** Maps a grid index to the key the given key lambda assigns its item. */
    operator fun invoke(key: (Int, Item) -> Any, items: List<Item>): (Int) -> Any =
        { key(it, items[it]) }
}
