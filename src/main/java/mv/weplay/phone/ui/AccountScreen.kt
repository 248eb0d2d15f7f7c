/*
 * Builds the phone account screen in Compose. It shows a profile card with a Switch action, and
 * for non-kids profiles it adds navigation rows, three preference chip groups and a sign-out
 * button. Each preference is read once from Prefs into remembered state. A chip tap updates both
 * that local state, so the chip redraws as selected, and the matching Prefs field. Navigation is
 * handed to caller lambdas, except the Subscription row, which launches a view intent itself. A
 * flag shows the profile-create dialog, and its success callback sets a second flag that changes
 * the Manage profiles subtitle.
 */
package mv.weplay.phone.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mv.weplay.tv.data.Prefs
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.Profile

@Composable
fun AccountScreen(
    api: Api,
    prefs: Prefs,
    profile: Profile,
    isKids: Boolean,
    onSwitchProfile: () -> Unit,
    onLinkTv: () -> Unit,
    onDownloads: () -> Unit,
    onMyList: () -> Unit,
    onSignOut: () -> Unit
) {
    val context = LocalContext.current
    val glassCapable = rememberGlassCapable()
    // These remember calls have no keys, so each value is read from prefs only on first
    // composition and is not re-read on later recompositions, even if prefs changes elsewhere.
    var subMode by remember { mutableStateOf(prefs.subtitleMode) }
    var quality by remember { mutableStateOf(prefs.defaultQualityBps) }
    var autoplayNext by remember { mutableStateOf(prefs.autoplayNext) }
    // profile create dialog from the phone
    var showProfileCreate by remember { mutableStateOf(false) }
    // Once set by the dialog's success callback, this stays true for as long as this composition
    // lives; nothing here resets it.
    var profileCreated by remember { mutableStateOf(false) }

    // Padding is applied after verticalScroll, so the inset scrolls along with the content instead
    // of staying fixed around the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        // profile card
        Row(
            modifier = Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp), glassCapable)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 54dp circular clip crops whatever ProfileFace draws into a round avatar.
            Box(
                Modifier.size(54.dp).clip(CircleShape),
                contentAlignment = Alignment.Center
            ) { ProfileFace(profile, api.baseUrl, 22.sp) }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(profile.name, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    if (isKids) "Kids profile" else "WePlay member",
                    color = textDim, fontSize = 12.sp, modifier = Modifier.padding(top = 1.dp))
            }
            // RoundedCornerShape(50) is a 50 percent corner, which makes a full pill. Clip comes
            // before background so the tint is rounded, and clickable comes before padding so the
            // padded area is also tappable.
            Text(
                "Switch",
                color = textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.12f))
                    .clickable { onSwitchProfile() }
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            )
        }

        // Kids profiles get only the profile card and the footer; the rows, preferences and
        // sign-out are never composed for them.
        if (!isKids) {
            // create a profile from the phone
            Spacer(Modifier.height(14.dp))
            // After a profile is created, the subtitle changes to tell the user to pick the new
            // profile from Switch.
            AccountRow(
                Icons.Filled.Person, "Manage profiles",
                if (profileCreated) "Profile created — pick it from Switch"
                else "Add someone in your household", glassCapable,
            ) { showProfileCreate = true }
            AccountRow(Icons.Filled.Bookmark, "My List", "Titles you saved for later", glassCapable, onMyList)
            AccountRow(Icons.Filled.Download, "Downloads", "What’s on this phone", glassCapable, onDownloads)
            AccountRow(Icons.Filled.Tv, "Link a TV", "Approve a TV with the code on its screen", glassCapable, onLinkTv)
            AccountRow(Icons.Filled.CreditCard, "Subscription", "Plan and billing, at the dashboard", glassCapable) {
                // ignore failures, e.g. when no browser is installed
                runCatching {
                    // The intent names no target component, so the system chooses whichever app
                    // handles the dashboard URI.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DASHBOARD_URL)))
                }
            }


            // ---- Subtitles ----
            SectionLabel("Subtitles")
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip is selected when its mode string equals subMode. If prefs holds a mode
                // that is not in SUB_CHOICES, no chip shows as selected.
                SUB_CHOICES.forEach { choice ->
                    Chip(choice.label, subMode == choice.mode) {
                        // Setting local state makes the row recompose with the new selection; the
                        // prefs write is what outlives this screen.
                        subMode = choice.mode
                        prefs.subtitleMode = choice.mode
                    }
                }
            }

            // ---- Playback quality ----
            SectionLabel("Playback quality")
            Text(
                "Auto adjusts to your connection and learns from every play.",
                color = textDim,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp, bottom = 8.dp)
            )
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Selection compares bit rates. For example, tapping "720p (4 Mbps)" sets both
                // quality and prefs.defaultQualityBps to 4000000, and only that chip matches; 0 is
                // the Auto choice.
                QUALITY_CHOICES.forEach { choice ->
                    Chip(choice.label, quality == choice.bps) {
                        quality = choice.bps
                        prefs.defaultQualityBps = choice.bps
                    }
                }
            }

            SectionLabel("Autoplay")
            Text("When an episode ends, the next one starts after a short Up Next countdown.",
                color = textDim, fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp, bottom = 8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The two chips use complementary conditions, so exactly one of On and Off is
                // selected at any time.
                Chip("On", autoplayNext) { autoplayNext = true; prefs.autoplayNext = true }
                Chip("Off", !autoplayNext) { autoplayNext = false; prefs.autoplayNext = false }
            }

            // ---- Sign out ----
            Spacer(Modifier.height(26.dp))
            // Clip comes before border and clickable, so the outline and the touch ripple both
            // follow the same 14dp rounded shape.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.dp, errorRed.copy(alpha = 0.45f), RoundedCornerShape(14.dp))
                    .clickable { onSignOut() }
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("Sign out", color = errorRed, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        Spacer(Modifier.height(22.dp))
        Text("WePlay 0.10.2-pass3-fixes", color = textDim, fontSize = 11.sp)
        // The large trailing space lets the last content scroll well up from the bottom edge of
        // the screen.
        Spacer(Modifier.height(190.dp))
    }

    // The dialog is composed outside the scrolling Column. The first callback hides it and marks a
    // profile as created; the second only hides it.
    if (showProfileCreate) {
        ProfileCreateDialog(
            api,
            {
                showProfileCreate = false
                profileCreated = true
            },
            { showProfileCreate = false }
        )
    }
}

/**
 * Draws one tappable row with an icon tile, a title, a subtitle and a chevron. The 8dp bottom
 * padding comes before glass and clickable, so it is an untappable gap between rows, while the
 * inner padding after clickable is part of the touch target.
 */
@Composable
private fun AccountRow(
    icon: ImageVector,
    title: String,
    sub: String,
    glassCapable: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
            .glass(RoundedCornerShape(14.dp), glassCapable, focusable = true)
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon tile uses the brand colour at 14 percent alpha as a background behind the
        // brand-tinted icon.
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(brand.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) { Icon(icon, null, modifier = Modifier.size(18.dp), tint = brand) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(sub, color = textFaint, fontSize = 11.5.sp, modifier = Modifier.padding(top = 1.dp))
        }
        // An auto-mirrored icon flips in right-to-left layouts, so the chevron always points
        // toward the reading direction.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
            modifier = Modifier.size(20.dp), tint = Color(0xFF525252))
    }
}

/**
 * Kotlin's uppercase() is locale-invariant, so section labels come out the same under any device
 * language.
 */
@Composable
private fun SectionLabel(s: String) {
    Text(
        s.uppercase(),
        color = brand,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 24.dp, bottom = 8.dp)
    )
}

/**
 * Each mode string is the value stored in prefs.subtitleMode and matched against subMode when
 * deciding which chip is selected.
 */
private val SUB_CHOICES = listOf(
    SubtitleModeChoice("On (English)", "on"),
    SubtitleModeChoice("Foreign parts only", "forced"),
    SubtitleModeChoice("Off", "off")
)

/**
 * Values are bits per second; for example, 1.5 Mbps is 1500000. Zero stands for Auto. The list is
 * internal, so other code in the module can read the same choices.
 */
internal val QUALITY_CHOICES = listOf(
    QualityChoice("Auto", 0),
    QualityChoice("1080p High (8 Mbps)", 8000000),
    QualityChoice("1080p (5 Mbps)", 5000000),
    QualityChoice("720p (4 Mbps)", 4000000),
    QualityChoice("480p (1.5 Mbps)", 1500000),
    QualityChoice("360p (0.7 Mbps)", 700000)
)

/**
 * Used only by the Subscription row here to open the dashboard in a browser.
 */
const val DASHBOARD_URL = "https://dashboard.streaming.example"
