/*
 * Renders the people-row entry at one index: the person's face at size 74 with their name centred
 * below it on a single line. Tapping anywhere in the column passes only that person's id to
 * onPerson. FacesRowContent builds one of these per row index, sharing the same list and callback.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mv.weplay.tv.net.DiscoverPerson

/** One face in the people row: the picture with the name below it. */
internal class FaceItemContent(

    private val faces: List<DiscoverPerson>,

    private val onPerson: (Int) -> Unit) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                // The index must lie inside faces, or the lookup throws IndexOutOfBoundsException.
                val person = faces[index]
                // Padding comes before width, so the content gets 78dp and the tap area is 86dp
                // wide (4dp on each side).
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = { onPersonPicked(onPerson, person) }).padding(4.dp).width(78.dp)) {
                PersonFace(person = person, size = 74)
                // Long names are cut to one line with an ellipsis so every column keeps the same
                // height.
                Text( text = person.name, color = textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp))
                }
    }

    private fun onPersonPicked(onPerson: (Int) -> Unit, person: DiscoverPerson) {
        onPerson(person.id)
    }

}
