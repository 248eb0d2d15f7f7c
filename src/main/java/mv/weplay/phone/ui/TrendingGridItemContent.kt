package mv.weplay.phone.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.User

/** Grid cell content for a trending title on the search tab: a poster that opens the item when clicked. */
fun trendingGridItemContent(
    items: List<Item>,
    user: User,
    onOpen: (Item) -> Unit,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    PosterCell(
        item = item,
        serverUrl = user.serverUrl,
        onClick = ResultItemOpenClick(onOpen, item),
    )
}
