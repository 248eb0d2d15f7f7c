package mv.weplay.phone.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class PosterGridSpan(
    private val span: LazyGridItemSpanScope.(item: Any) -> GridItemSpan,
    private val items: List<Any>
) : LazyGridItemSpanScope.(Int) -> GridItemSpan {
    /**
     * Turns an index into the item-based span call, passing the span scope through.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
