package mv.weplay.phone.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import mv.weplay.tv.net.Item

object ItemsIndexedSpan {
    /**
     * Looks up each index in the captured list before calling the item-aware span lambda.
     */
    operator fun invoke(
        span: (LazyGridItemSpanScope, Int, Item) -> GridItemSpan,
        items: List<Item>,
    ): (LazyGridItemSpanScope, Int) -> GridItemSpan = { scope, index -> span(scope, index, items[index]) }
}
