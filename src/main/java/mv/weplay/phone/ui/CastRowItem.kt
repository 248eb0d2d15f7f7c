/*
 * Renders one cast member as an item of a lazy row: the list calls invoke with an index, which
 * picks the member and lays out a fixed-width column of a circular photo, the name and, when
 * present, the character. The item is clickable only when a callback is given and the member has a
 * positive person id; a click then passes that id on through a CastMemberClick that is remembered
 * per callback and member.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import mv.weplay.tv.net.CastMember

// Lazy row item showing a cast member's photo, name and character.
class CastRowItem(
    private val items: List<CastMember>,
    private val onPerson: ((Int) -> Unit)?
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val member = items[index]
        // Only members with a known person id can be opened.
        val clickModifier = if (onPerson != null && member.personId > 0) {
            // Keyed on both inputs, so recomposition reuses the same click object until the
            // callback or the member changes.
            val onClick = remember(onPerson, member) { CastMemberClick(onPerson, member) }
            // Clipping before clickable bounds the press ripple to the rounded corners.
            Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
        } else {
            // A member with person id 0 or below, or a missing callback, gets a plain modifier and
            // ignores taps.
            Modifier
        }
        Column(
            modifier = Modifier.width(84.dp).then(clickModifier),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(surfaceDark)
            ) {
                // With a null profile URL, the dark circle stays as a placeholder.
                member.profileUrl?.let { url ->
                    AsyncImage(
                        model = url,
                        contentDescription = member.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
            Text(
                text = member.name,
                modifier = Modifier.padding(top = 5.dp),
                color = Color.White,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            member.character?.let { character ->
                Text(
                    text = character,
                    color = textDim,
                    fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
