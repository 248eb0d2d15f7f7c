/*
 * Renders one entry of a lazy row by its index. It picks a landscape or poster card from the
 * constructor flag and hands that card a click callback that opens the item.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import mv.weplay.tv.net.Item

internal class MediaRowItemContent(
    private val items: List<Item>,
    private val landscape: Boolean,
    private val serverUrl: String,
    private val onOpen: (Item) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie in 0 until items.size, because indexing a List outside that range throws.
        val item = items[index]
        if (landscape) {
            // Click lambda is remembered per (onOpen, item).
            val onClick = remember(onOpen, item) { { onOpen(item) } }
            LandscapeCard(item, serverUrl, onClick)
        } else {
            val onClick = remember(onOpen, item) { { onOpen(item) } }
            PosterCard(item, serverUrl, onClick)
        }
    }
}
