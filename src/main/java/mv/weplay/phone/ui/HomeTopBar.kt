/*
 * Draws the home screen's top bar as one glass row. The logo sits on the left, and an optional My
 * List button and the profile avatar are pushed to the right. The bar provides hazeState as the
 * glass backdrop for everything inside it, so glass() blurs whatever the page marks as its source.
 * Clicks go straight to onMyList and onAccount.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState
import mv.weplay.phone.R
import mv.weplay.tv.net.Profile

/**
 * The floating bar over the tabs: the WePlay logo, then My List (only when [onMyList] is given,
 * i.e. not for kid profiles) and the profile's face, which opens Account.
 */
@Composable
fun HomeTopBar(
    profile: Profile,
    baseUrl: String,
    onAccount: () -> Unit,
    onMyList: (() -> Unit)?,
    hazeState: HazeState,
    modifier: Modifier = Modifier,
) {
    // The glass blurs the page behind the bar.
    CompositionLocalProvider(LocalGlassBackdrop provides hazeState) {
        // Modifier order matters here. The status bar inset and the 12/6 dp padding sit outside
        // the glass as a margin, while the 14/8 dp padding after glass() is the inner space around
        // the content.
        Row(
            modifier
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .fillMaxWidth()
                .glass(RoundedCornerShape(22.dp), rememberGlassCapable())
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Image(painterResource(R.drawable.weplay_logo), "WePlay", Modifier.height(22.dp))
            // The weighted spacer takes all free width, which pushes My List and the face to the
            // end.
            Spacer(Modifier.weight(1f))
            // A null onMyList removes the button entirely, so no empty slot is left.
            onMyList?.let {
                // A 36 dp circle with 7 dp inner padding leaves a 22 dp glyph, and clipping before
                // clickable keeps the ripple round.
                Icon(
                    Icons.Filled.Bookmark, "My List", tint = textPrimary,
                    modifier = Modifier.size(36.dp).clip(CircleShape).clickable(onClick = it).padding(7.dp),
                )
            }
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onAccount),
                contentAlignment = Alignment.Center,
            ) { ProfileFace(profile, baseUrl, 14.sp) }
            // Together with the 10 dp row spacing, this adds 12 dp between the face and the glass
            // edge on top of the inner padding.
            Spacer(Modifier.width(2.dp))
        }
    }
}
