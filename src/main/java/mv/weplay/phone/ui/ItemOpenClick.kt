/*
 * Adapts onOpen and a fixed item into a no-argument click handler.
 */
package mv.weplay.phone.ui

import mv.weplay.tv.net.Item

/** Opens the item. */
internal class ItemOpenClick(private val onOpen: (Item) -> Unit, private val item: Item) : () -> Unit {

    override fun invoke() = onOpen(item)

}
