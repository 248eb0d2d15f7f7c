/*
 * Shows recent searches as a row of chips: invoke reads the current recents list and gives
 * ChipFlow a clock icon and a handler that copies a tapped chip's text into query.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RecentChipsItem(
    private val translucent: Boolean,
    private val query: MutableState<String>,
    private val recents: MutableState<List<String>>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Reading recents.value during composition makes this item recompose whenever a new list
        // is assigned to recents.
        val recentTitles = recents.value
        // Remembered without keys, so ChipFlow gets the same icon lambda on every recomposition.
        val icon =
            remember {
                { Icons.Filled.Schedule }
            }
        // Keyed on the query holder, so the handler is kept while the same MutableState is passed
        // in.
        val onChip =
            remember(
                query
            ) {
                { it: String ->
                    query.value = it
                }
            }
        ChipFlow(
            recentTitles,
            icon,
            translucent,
            onChip
        )
    }
}
