/*
 * Draws the recent-searches header as a grid item: a label that takes the spare width and a "CLEAR
 * ALL" text button at the end. Tapping the button deletes the rKey entry from the private
 * SharedPreferences file named RECENTS_STORE. It also sets the shared recents state to an empty
 * list, so the saved history and the list on screen are emptied by the same tap.
 */
package mv.weplay.phone.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Header of the recent searches with a button that clears them. */
internal class ClearRecentsRow(

    private val context: Context,

    private val rKey: String,

    private val recentsState: MutableState<List<String>>) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
            Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight of 1 with fill makes the label take all width left over, which pushes
            // "CLEAR ALL" to the end of the row.
            SectionLabel(text = "RECENT SEARCHES", modifier = Modifier.weight(weight = 1.0f, fill = true))
            // Clipping comes before clickable so the ripple gets the 6dp rounded corners; padding
            // comes after it, so the 4dp gap is part of the tap area.
            Text( text = "CLEAR ALL", color = textFaint, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp, modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = {
            // Remove the stored recents and empty the list on screen
            context.getSharedPreferences(
                RECENTS_STORE, Context.MODE_PRIVATE
            ).edit().remove(rKey).apply()
            recentsState.value = emptyList()
            }).padding(4.dp))
            }
    }

}
