/*
 * Builds the per-index content lambda for the browse LazyVerticalGrid, choosing between a
 * full-width SpotlightCard and a BrowseCell.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.User

/**
 * sort and scope are read inside the lambda, so cells follow their current values; the spotlight
 * indices must match the full-row spans set in BrowseScreen.
 */
internal object BrowseGridItemContent {
    /**
     * Indices 0 and 5 show spotlight cards with an index-based eyebrow, and every other index
     * shows a BrowseCell.
     */
    operator fun invoke(
        items: List<Item>,
        user: User,
        onOpen: (Item) -> Unit,
        sort: MutableState<SortMode>,
        scope: MutableState<BrowseScope>,
    ): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        if (index == 0 || index == 5) SpotlightCard(item, user.serverUrl, spotlightEyebrow(sort.value, index), { onOpen(item) })
        else BrowseCell(item, user.serverUrl, scope.value, { onOpen(item) })
    }
}
