package mv.weplay.phone.ui

import mv.weplay.tv.net.Item

object ItemsIndexedContentType {
    /**
     * Every index gets a null content type, but an out-of-range index throws first.
     */
    operator fun invoke(items: List<Item>): (Int) -> Any? = { items[it]; null }
}
