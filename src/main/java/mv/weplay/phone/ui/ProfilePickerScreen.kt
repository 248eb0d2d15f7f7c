package mv.weplay.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.ApiException
import mv.weplay.tv.net.Profile
import mv.weplay.tv.net.User

/**
 * Who's-watching picker for a signed-in viewer. A profile with a PIN asks for it in a numeric-keypad
 * dialog and verifies it before it's chosen.
 *
 * A single profile without a PIN is picked straight away; a viewer with no profiles yet is sent to
 * [onNeedsSetup]. Auth errors while loading are handed to [onAuthProblem]. Under the grid, Back,
 * Switch account and Sign out call [onBack], [onSwitchAccount] and [onSignOut].
 */
@Composable
fun ProfilePickerScreen(
    api: Api,
    user: User,
    onPicked: (Profile) -> Unit,
    onNeedsSetup: () -> Unit,
    onAuthProblem: (code: String, reason: String) -> Unit,
    onBack: () -> Unit,
    onSwitchAccount: () -> Unit,
    onSignOut: () -> Unit,
) {
    var profiles by remember { mutableStateOf<List<Profile>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // ErrorBox's retry bumps this, which restarts the LaunchedEffect keyed on it.
    var reloadKey by remember { mutableStateOf(0) }
    /** A profile awaiting its PIN before it can be chosen. */
    val pinForState = remember { mutableStateOf<Profile?>(null) }
    var pinFor by pinForState
    val scope = rememberCoroutineScope()

    fun choose(p: Profile) = chooseProfile(scope, onPicked, api, p)

    LaunchedEffect(reloadKey) {
        // Clearing the error first lets a retry leave ErrorBox and show loading until the result
        // arrives.
        error = null
        try {
            val list = api.profiles()
            when {
                // `profiles` also stays null here, leaving the loading box behind while setup
                // takes over.
                list.isEmpty() -> onNeedsSetup()                                  // no profiles yet → make them
                // A lone profile without a PIN is chosen at once. `profiles` stays null, so the
                // loading box stays up while `onPicked` moves on.
                list.size == 1 && !list[0].hasPin -> choose(list[0])             // single, no PIN → just go
                else -> profiles = list
            }
        } catch (e: CancellationException) {
            // Cancellation must be rethrown. Otherwise the generic Exception catch below would
            // swallow it and show a load error when a reloadKey change or leaving the screen
            // cancels this effect.
            throw e
        } catch (e: ApiException) {
            // Only these three codes leave the screen through `onAuthProblem`. Any other API code
            // is shown in ErrorBox with its message.
            when (e.code) {
                "reauth_required", "unauthorized", "account_disabled" ->
                    onAuthProblem(e.code, e.message ?: "Please sign in again.")
                else -> error = e.message
            }
        } catch (e: Exception) {
            error = "Couldn’t load your profiles."
        }
    }

    // This local copy lets `list` smart-cast to non-null in the grid branch.
    val list = profiles
    when {
        // The `!!` is needed because a delegated `by` property can't be smart-cast, even right
        // after the null check.
        error != null -> ErrorBox(error!!, { reloadKey++ })
        list == null -> LoadingBox()
        else ->
            Box(Modifier.fillMaxSize().background(nightDeep)) {
                // Faint radial glow at the top centre.
                Box(Modifier.fillMaxSize().drawBehind {
                    // The gradient and the circle share a centre and radius, so the glow fades to
                    // transparent exactly at the circle's edge. On a 400-wide screen the radius is
                    // 360.
                    drawCircle(
                        brush = Brush.radialGradient(
                            0f to signal.copy(alpha = 0.16f), 1f to Color.Transparent,
                            center = Offset(size.width * 0.5f, size.height * 0.3f), radius = size.width * 0.9f,
                        ),
                        radius = size.width * 0.9f, center = Offset(size.width * 0.5f, size.height * 0.3f),
                    )
                })
                Column(
                    modifier = Modifier.fillMaxSize().padding(top = 96.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "CHOOSE A PROFILE",
                        color = Color(0xFF8B97A4), fontSize = 10.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 1.6.sp,
                    )
                    Text(
                        "Who’s watching?",
                        color = textPrimary, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                    Spacer(Modifier.height(30.dp))
                    // Two-column grid of profile cards.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.wrapContentSize().padding(horizontal = 34.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // A PIN profile only opens the dialog. `choose` runs after it verifies.
                        ProfilePickerGridContent(list, api, scope, onPicked, pinForState)(this)
                    }
                    Row(
                        Modifier.padding(top = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        PickerLink("Back", onBack)
                        PickerLink("Switch account", onSwitchAccount)
                        PickerLink("Sign out", onSignOut)
                    }
                }
            }
    }

    // The dialog is drawn over whichever branch is showing, whenever `pinFor` is set. Both
    // callbacks clear `pinFor` to close it.
    pinFor?.let { p ->
        PinDialog(
            api = api, profile = p,
            onVerified = { pinFor = null; choose(p) },
            onDismiss = { pinFor = null },
        )
    }
}

/** Picks [p]; picking a kid profile also locks the profiles on the server. */
internal fun chooseProfile(scope: CoroutineScope, onPicked: (Profile) -> Unit, api: Api, p: Profile) {
    // Picking a kid profile also locks the profiles on the server.
    if (p.kid) scope.launch { api.lockProfiles() }
    onPicked(p)
}

/** A small text button under the profile grid. */
@Composable
private fun PickerLink(label: String, onClick: () -> Unit) {
    Text(
        label, color = textDim, fontSize = 14.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    )
}

/** Parses a profile's hex colour, falling back to [brand] when it can't be parsed. */
fun profileColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(brand)

/** A glass tile with the profile's face, its name and its "Kids" / "PIN" tags. */
@Composable
internal fun ProfileCard(profile: Profile, baseUrl: String, onClick: () -> Unit) {
    val glassCapable = rememberGlassCapable()
    Column(
        modifier = Modifier
            .glass(RoundedCornerShape(20.dp), glassCapable)
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 70×70 rounded face tile.
        Box(
            modifier = Modifier.size(70.dp).clip(RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            ProfileFace(profile, baseUrl, 28.sp)
        }
        Spacer(Modifier.height(9.dp))
        Text(
            profile.name, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        )
        // Tiny "Kids" / "PIN" tags.
        val tags = listOfNotNull(if (profile.kid) "Kids" else null, if (profile.hasPin) "PIN" else null)
        // The tag line appears only if some tag applies. A kid profile with a PIN shows "Kids ·
        // PIN".
        if (tags.isNotEmpty()) {
            Text(
                tags.joinToString(" · "), color = textDim, fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/**
 * The 4-digit parent-PIN dialog with a numeric keypad. A verified PIN calls [onVerified];
 * dismissing the dialog calls [onDismiss].
 */
@Composable
private fun PinDialog(api: Api, profile: Profile, onVerified: () -> Unit, onDismiss: () -> Unit) {
    val pinState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    val msgState = remember { mutableStateOf<String?>(null) }
    var pin by pinState
    var busy by busyState
    var msg by msgState
    val scope = rememberCoroutineScope()

    // Verifies a complete 4-digit PIN; on failure shows the error and clears the entry.
    // Does nothing while a check is running or before 4 digits are entered.
    fun submit(full: String) {
        // This guard stops a second request while one is running and ignores anything shorter or
        // longer than 4 digits.
        if (busy || full.length != 4) return
        // Setting busy disables every key through PinKey's `enabled`, so no digits can be typed
        // during the check.
        busy = true
        msg = null
        scope.launch {
            try {
                api.verifyProfilePin(profile.id, full)
                // This is reached only when `verifyProfilePin` returns without throwing.
                onVerified()
            } catch (t: CancellationException) {
                throw t
            } catch (e: ApiException) {
                msg = e.message ?: "That PIN is incorrect."
                // The entry is cleared so the next attempt starts from an empty row of dots.
                pin = ""
            } catch (e: Exception) {
                msg = "Couldn’t check the PIN. Please try again."
                pin = ""
            } finally {
                // Keys are re-enabled after every outcome, including cancellation.
                busy = false
            }
        }
    }

    // Dismissing clears `pinFor`, which removes this dialog, so the partly typed PIN and message
    // are discarded.
    Dialog(onDismissRequest = onDismiss) {
        PinDialogContent(profile, pinState, msgState, busyState, { submit(it) }, onDismiss)
    }
}

/** A single round key on the PIN pad; dimmed and not clickable unless [enabled]. */
@Composable
internal fun PinKey(label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = if (enabled) 0.08f else 0.04f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (enabled) textPrimary else textFaint,
            fontSize = 24.sp, fontWeight = FontWeight.Medium,
        )
    }
}
