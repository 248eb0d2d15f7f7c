/*
 * Renders one poster cell of a lazy grid: invoke takes the item at the given index, wraps onOpen
 * and the shared query and recents state in an ItemRecentClick, and hands it to PosterCell with
 * the user's server URL.
 */
package mv.weplay.phone.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.User

internal class PosterGridItem(
    private val items: List<Item>,
    private val user: User,
    private val recents: MutableState<List<String>>,
    private val context: Context,
    private val rKey: String,
    private val query: MutableState<String>,
    private val onOpen: (item: Item) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // serverUrl is read on every composition and goes only to PosterCell, so user is not a key
        // of the handler below.
        val serverUrl = user.serverUrl
        // Rebuilt only when onOpen, item or one of the shared holders changes; unlike the person
        // cell, no hasQuery flag goes into this handler.
        val onClick =
            remember(
                recents,
                context,
                rKey,
                query,
                onOpen,
                item
            ) {
                ItemRecentClick(
                    onOpen,
                    item,
                    query,
                    context,
                    rKey,
                    recents
                )
            }
        PosterCell(
            item,
            serverUrl,
            onClick
        )
    }
}
