/*
 * Renders one person cell of a lazy grid: invoke takes the person at the given index from items,
 * builds a PersonRecentClick handler from the shared state given to the constructor, and passes
 * both to PersonCell.
 */
package mv.weplay.phone.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import mv.weplay.tv.net.DiscoverPerson

internal class PersonGridItem(
    private val items: List<DiscoverPerson>,
    private val recents: MutableState<List<String>>,
    private val context: Context,
    private val rKey: String,
    private val hasQuery: Boolean,
    private val query: MutableState<String>,
    private val onPerson: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val person = items[index]
        // The handler survives recomposition and is rebuilt only when a key changes; recents and
        // query are keyed as MutableState holders, not by their values, so later edits to those
        // values keep the same handler.
        val onClick =
            remember(
                recents,
                context,
                rKey,
                hasQuery,
                query,
                person,
                onPerson
            ) {
                PersonRecentClick(
                    hasQuery,
                    person,
                    onPerson,
                    query,
                    context,
                    rKey,
                    recents
                )
            }
        PersonCell(person, onClick)
    }
}
