/*
 * Draws the app's bottom navigation as a floating rounded glass bar, with one equal-width button
 * per entry. The caller owns the selection: this composable only highlights the selected index and
 * reports taps as indices through onSelect. The HazeState given here is provided as
 * LocalGlassBackdrop, so the glass modifier used inside it can read it. Badges are drawn over a
 * button's icon only when the entry's count is positive.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState

/**
 * The floating glass dock at the bottom: one button per [items] entry, [selected] highlighted, a
 * count badge where an item's badge is above 0. Tapping calls [onSelect] with the item's index.
 */
@Composable
fun FloatingDock(
    items: List<DockItem>,
    selected: Int,
    onSelect: (Int) -> Unit,
    hazeState: HazeState,
) {
    // The glass blurs the page behind the dock.
    CompositionLocalProvider(LocalGlassBackdrop provides hazeState) {
        // The modifier order matters: the navigation-bar inset and outer padding set the margin,
        // glass paints the bar inside that margin, and the final 6 dp padding keeps the buttons
        // off the bar's edge.
        Row(
            Modifier
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .fillMaxWidth()
                .glass(RoundedCornerShape(28.dp), rememberGlassCapable())
                .padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each button takes weight 1f, so four entries each take a quarter of the bar whatever
            // their label length.
            items.forEachIndexed { i, item ->
                val on = i == selected
                // Only the selected button gets the stronger glass fill; the others stay
                // transparent over the bar.
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(22.dp))
                        .background(if (on) Glass.fillStrong else Color.Transparent)
                        .clickable { onSelect(i) }
                        .padding(vertical = 7.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The Box lets the badge be placed relative to the icon's top-right corner,
                    // and the offset pushes it partly outside the icon.
                    Box {
                        Icon(item.icon, null, Modifier.size(22.dp), tint = if (on) textPrimary else textDim)
                        if (item.badge > 0) {
                            // A minimum width of 15 dp keeps a one-digit count round, while a
                            // longer count such as 120 widens it into a pill because CircleShape
                            // rounds the ends.
                            Text(
                                item.badge.toString(),
                                color = onBrand, fontSize = 9.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                                modifier = Modifier.align(Alignment.TopEnd).offset(x = 8.dp, y = (-4).dp)
                                    .defaultMinSize(minWidth = 15.dp).clip(CircleShape).background(brand)
                                    .padding(horizontal = 4.dp),
                            )
                        }
                    }
                    Text(
                        item.label, color = if (on) textPrimary else textDim, fontSize = 10.5.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
    }
}
