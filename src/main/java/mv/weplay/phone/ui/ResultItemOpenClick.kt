/*
 * Binds one item to onOpen so it can serve as a plain click callback.
 */
package mv.weplay.phone.ui

import mv.weplay.tv.net.Item

/** Opens the item. */
internal class ResultItemOpenClick(private val onOpen: (Item) -> Unit, private val item: Item) : () -> Unit {

    override fun invoke() = onOpen(item)

}
