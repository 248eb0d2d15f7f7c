/*
 * Lays the people list out as a horizontally scrolling row inside one grid cell, with 16dp between
 * faces. Each face is drawn by FaceItemContent, which gets the list, the index and the tap
 * callback.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import mv.weplay.tv.net.DiscoverPerson

/** Horizontal row of matching people, shown as a grid item. */
internal class FacesRowContent(

    private val faces: List<DiscoverPerson>,

    private val onPerson: (Int) -> Unit) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The count comes from faces.size, so each index is valid; an empty list draws
            // nothing.
            items(count = faces.size) { index -> FaceItemContent(faces, onPerson).invoke(this, index) }
            }
    }

}
