/*
 * Holds the phone UI's shared look: one dark colour set, two composition locals, the glass
 * modifier and small reusable widgets. The widgets include buttons, chips, loading and error
 * boxes, the watched badge, a profile face and a download toast. Glass reads LocalGlassBackdrop,
 * which an enclosing screen must provide; without it glass draws a flat fill instead of blur.
 * Every widget draws with the colours declared here, so changing one colour changes every screen
 * that uses it.
 */
package mv.weplay.phone.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import java.nio.ByteBuffer
import mv.weplay.tv.net.AvatarModel
import mv.weplay.tv.net.Profile

// ── Colours: one dark theme; text steps down from primary to faint, each readable on background.
/** Page colour (R.color.weplay_background). */
val background = Color(0xFF0B0B10)
/** The darkest backdrop, behind the profile picker and the PIN dialog. */
val nightDeep = Color(0xFF06070B)
/** Cards, sheets, dialogs and image placeholders. */
val surfaceDark = Color(0xFF1A1B22)
/**
 * These are the text tiers, brightest first. In the shown screens, textDim carries status and
 * error messages and textFaint carries footnotes.
 */
val textPrimary = Color(0xFFF4F5F7)
val textSecondary = Color(0xFFD3D6DB)
val textDim = Color(0xFFA3A9B1)
val textFaint = Color(0xFF80878F)
/** Accent for selection, buttons and progress; light, so [onBrand] is dark. */
val brand = Color(0xFF53D1D8)
/**
 * Used for text and icons drawn on a brand fill, as in PrimaryButton, the selected Chip and
 * PlayedBadge.
 */
val onBrand = Color(0xFF04282B)
val errorRed = Color(0xFFF87171)
/** The glow colour behind "Who's watching?". */
val signal = Color(0xFF3B82F6)

/** Per-process cache of screen payloads, so a screen shows its last data at once. */
val LocalScreenCache = staticCompositionLocalOf { ScreenCache() }

/** The backdrop that glass blurs, marked with `Modifier.hazeSource(it)`; null draws glass as a fill. */
val LocalGlassBackdrop = staticCompositionLocalOf<HazeState?> { null }

/** Whether this device can draw real blur (RenderEffect, Android 12+). */
@Composable
fun rememberGlassCapable(): Boolean = remember { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S }

/**
 * A glass surface in [shape]: blurred backdrop where [capable] (else the near-opaque [Glass.solid]),
 * a hairline border, a brighter rim when [focusable], a stronger border when [outline].
 */
fun Modifier.glass(
    shape: Shape,
    capable: Boolean,
    focusable: Boolean = false,
    outline: Boolean = false,
): Modifier = composed {
    // Reading a composition local is why this modifier is built with composed.
    val backdrop = LocalGlassBackdrop.current
    // Real blur needs both a capable device and a provided backdrop. A capable device with no
    // backdrop still gets Glass.fill, just unblurred; Glass.solid is used only when capable is
    // false.
    val fill = if (capable && backdrop != null) {
        // Blurs by 24 dp over the page background colour, tinted with Glass.fill, with a noise
        // factor of 0.
        Modifier.hazeEffect(backdrop, HazeStyle(background, HazeTint(Glass.fill), 24.dp, 0f))
    } else {
        Modifier.background(if (capable) Glass.fill else Glass.solid)
    }
    // The first matching case wins, so a surface that is both focusable and outlined draws
    // Glass.rim, not Glass.border.
    val edge = when {
        focusable -> Glass.rim
        outline -> Glass.border
        else -> Glass.borderSoft
    }
    // Clipping first keeps the blur or fill inside the shape, and the 1 dp border is drawn last,
    // on top.
    clip(shape).then(fill).border(1.dp, edge, shape)
}

/** The main action: a filled brand button. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Both buttons share the 48 dp height and 14 dp corners, so they line up when placed side by
    // side.
    Button(
        onClick = onClick, modifier = modifier.height(48.dp), enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = brand, contentColor = onBrand),
    ) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}

/** A secondary action: an outlined button. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The border uses Glass.border, the same stronger edge that outlined glass draws.
    OutlinedButton(
        onClick = onClick, modifier = modifier.height(48.dp), shape = RoundedCornerShape(14.dp),
        border = androidx.compose.foundation.BorderStroke(1.dp, Glass.border),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = textPrimary),
    ) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium) }
}

/** A selectable chip; the selected one is filled with [brand]. */
@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) means 50 percent of the size, which gives a pill. Clip, background
    // and clickable come before padding, so the fill and the ripple also cover the padding.
    Text(
        label, color = if (selected) onBrand else textSecondary, fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) brand else Glass.fill)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/** A scope pill of a tab's header; the selected one is white. */
@Composable
fun NavPill(label: String, selected: Boolean, onClick: () -> Unit) {
    // Unlike Chip, a selected pill is white with black text, and the weight stays SemiBold whether
    // selected or not.
    Text(
        label, color = if (selected) Color.Black else textSecondary, fontSize = 13.5.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) Color.White else Glass.fill)
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 8.dp),
    )
}

/** A spinner filling the space it is given. */
@Composable
fun LoadingBox() {
    // The box fills whatever size the parent gives, so the spinner centres in the free space of a
    // screen or a section.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = brand)
    }
}

/** A message (an error or an empty state) with a Retry button. */
@Composable
fun ErrorBox(message: String, onRetry: () -> Unit) {
    // The box fills the space with 28 dp padding, so long messages wrap away from the edges. The
    // message is centred, and the Retry button below it calls onRetry.
    Box(Modifier.fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, color = textDim, fontSize = 15.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            SecondaryButton("Retry", onRetry)
        }
    }
}

/** The watched mark on a poster. */
@Composable
fun PlayedBadge(modifier: Modifier = Modifier) {
    // A 20 dp brand circle holding a 14 dp check drawn in onBrand.
    Box(modifier.size(20.dp).clip(CircleShape).background(brand), contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.Check, "Watched", Modifier.size(14.dp), tint = onBrand)
    }
}

/** A profile's avatar ([Profile.avatarModel]) filling its box, else its initial on its colour. */
@Composable
fun ProfileFace(profile: Profile, baseUrl: String, fontSize: TextUnit) {
    // The profile colour fills the box first, so it shows behind the initial and behind an image
    // that is still loading or does not cover the box.
    Box(Modifier.fillMaxSize().background(profileColor(profile.color)), contentAlignment = Alignment.Center) {
        // avatarModel gives a URL, raw bytes (wrapped in a ByteBuffer for the image loader) or
        // null. Both image forms are cropped to fill the box.
        when (val a = profile.avatarModel(baseUrl)) {
            is AvatarModel.Url -> AsyncImage(a.url, profile.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            is AvatarModel.Bytes -> AsyncImage(ByteBuffer.wrap(a.bytes), profile.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // With no avatar, the face shows the name's first character upper-cased, so "ana"
            // shows "A", and an empty name shows "?". The text is near-black on the profile
            // colour.
            null -> Text(
                profile.name.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                color = Color(0xFF0A0A0A), fontSize = fontSize, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** The cue shown when a download starts. */
@Composable
fun DownloadStartedToast(text: String) {
    // A 999 dp corner radius is larger than the toast's height, so the ends become fully round.
    Row(
        modifier = Modifier
            .glass(RoundedCornerShape(999.dp), rememberGlassCapable())
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon has no content description because the text beside it says the same thing.
        Icon(Icons.Filled.Download, null, Modifier.size(14.dp), tint = Color(0xFF34D399))
        Spacer(Modifier.width(8.dp))
        // The text is limited to one line in translucent white, so a long title cannot make the
        // toast taller.
        Text(text, color = Color(0xD9FFFFFF), fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
