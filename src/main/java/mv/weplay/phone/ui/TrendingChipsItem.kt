/*
 * Shows trending titles as chips through ChipFlow with a trend icon; tapping a chip writes its
 * text into query.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TrendingChipsItem(
    private val trendingTitles: List<String>,
    private val translucent: Boolean,
    private val query: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // trendingTitles is a plain list, not state, so new titles need a new instance; both
        // lambdas are remembered to give ChipFlow stable arguments.
        val icon = remember { { Icons.AutoMirrored.Filled.TrendingUp } }
        val onChip = remember(query) { { it: String -> query.value = it } }
        ChipFlow(trendingTitles, icon, translucent, onChip)
    }
}
