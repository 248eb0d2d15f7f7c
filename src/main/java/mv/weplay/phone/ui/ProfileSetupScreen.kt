/*
 * Runs first-run profile setup as a small state machine over SetupStep, moving between a Welcome
 * screen, a Create form and an AddMore summary. Each profile the form creates is appended to a
 * remembered list, which AddMore shows and hands to onDone. Skipping instead creates a single
 * adult profile and hands it to onSkip. ProfileCreateForm collects name, kind and color, calls
 * api.createProfile and reports the result through onCreated, and ProfileCreateDialog reuses the
 * same form. Both network paths block repeat taps with a busy flag, rethrow cancellation, and show
 * either the ApiException message or fixed fallback text.
 */
package mv.weplay.phone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import mv.weplay.tv.net.Api
import mv.weplay.tv.net.ApiException
import mv.weplay.tv.net.PROFILE_PALETTE
import mv.weplay.tv.net.Profile
import mv.weplay.tv.net.User

/**
 * First-run profile setup: name the first profile, optionally add more
 * (including Kids profiles), then finish.
 */
@Composable
fun ProfileSetupScreen(
    api: Api,
    user: User,
    onDone: (List<Profile>) -> Unit,
    onSkip: (Profile) -> Unit,
) {
    // Current step, starting at Welcome; every move between steps is an assignment to this value
    // from a button or the back handler.
    var step by remember { mutableStateOf(SetupStep.Welcome) }
    // Profiles created so far in this session, in creation order; the list only grows, by one each
    // time the form reports success.
    var profiles by remember { mutableStateOf(emptyList<Profile>()) }
    // Kind the next Create step opens with, set by the button that led there: "adult" from Set up
    // profiles or Add another, "kid" from Add kids profile.
    var kind by remember { mutableStateOf("adult") }
    // True while the skip request is in flight; the form keeps its own separate flag.
    var busy by remember { mutableStateOf(false) }
    // Message from the last failed skip, cleared when a new skip starts and shown only on the
    // Welcome step.
    var skipError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Skipping creates one default adult profile named after the user.
    fun skip() {
        // Returns at once on a repeat tap while a request runs, because the Maybe later button
        // stays enabled and only its label changes.
        if (busy) return
        busy = true
        skipError = null
        scope.launch {
            try {
                // Uses the account username as the name and the first palette color, so a skipped
                // setup always yields the same kind of profile.
                val p = api.createProfile(
                    user.username,
                    "adult",
                    PROFILE_PALETTE[0],
                )
                onSkip(p)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // Server rejections carry their own message; any other exception falls through to
                // the fixed connection text below.
                skipError = e.message
            } catch (_: Exception) {
                skipError = "Couldn’t reach WePlay. Check the connection and try again."
            } finally {
                // Runs on success, failure and cancellation alike, so the button label returns to
                // Maybe later.
                busy = false
            }
        }
    }

    // Disabled on Welcome, so system back there goes to whatever handler sits outside this screen.
    BackHandler(enabled = step != SetupStep.Welcome) {
        when (step) {
            // Back from the form returns to where it was opened from, matching the form's Cancel
            // button: Welcome before the first profile exists, AddMore afterwards.
            SetupStep.Create -> step = if (profiles.isEmpty()) SetupStep.Welcome else SetupStep.AddMore
            // Back from the summary counts as finishing. The list is never empty here, because
            // AddMore is reached only after a creation or with a non-empty list.
            SetupStep.AddMore -> onDone(profiles)
            SetupStep.Welcome -> Unit
        }
    }

    // The poster wall sits behind the scrolling content, filling the screen.
    Box(Modifier.fillMaxSize()) {
        // Drawn first, so the Column that follows is painted over it.
        PosterWall(api)
        // Scrolls so the form stays reachable when the keyboard inset added by imePadding shrinks
        // the visible area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 24.dp, vertical = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (step) {
                SetupStep.Welcome -> {
                    Text(
                        "Who’s watching?",
                        color = Color.White,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "Set up profiles for your household. Everyone gets their own " +
                            "Continue Watching — and Kids profiles only ever see the Kids libraries.",
                        modifier = Modifier.padding(top = 10.dp, bottom = 26.dp),
                        color = textDim,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                    // Resets kind to adult, since an earlier kids path may have left it as kid.
                    PrimaryButton(
                        "Set up profiles",
                        onClick = { kind = "adult"; step = SetupStep.Create },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(12.dp))
                    SecondaryButton(
                        if (busy) "One moment…" else "Maybe later",
                        onClick = { skip() },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    skipError?.let {
                        Text(
                            it,
                            modifier = Modifier.padding(top = 12.dp),
                            color = Color(0xFFFCA5A5),
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                SetupStep.Create -> {
                    // Only the first profile gets the "Your profile" title and the username as its
                    // starting name; later ones start blank. count moves the starting color
                    // forward so successive profiles get different defaults. This branch leaves
                    // composition whenever step changes, so the form's remembered fields start
                    // fresh on each visit.
                    ProfileCreateForm(
                        api = api,
                        title = if (profiles.isEmpty()) "Your profile" else "New profile",
                        initialName = if (profiles.isEmpty()) user.username else "",
                        initialKind = kind,
                        count = profiles.size,
                        onCreated = { p ->
                            profiles = profiles + p
                            step = SetupStep.AddMore
                        },
                        onCancel = {
                            step = if (profiles.isEmpty()) SetupStep.Welcome else SetupStep.AddMore
                        },
                    )
                }

                SetupStep.AddMore -> {
                    // After one profile this reads "Profile created"; after three it reads "3
                    // profiles created".
                    Text(
                        if (profiles.size == 1) "Profile created" else "${profiles.size} profiles created",
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Row(
                        modifier = Modifier.padding(top = 14.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // One avatar per created profile, in creation order: a circle in the
                        // profile's color with its initial, and the name below.
                        profiles.forEach { p ->
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Box(
                                    modifier = Modifier
                                        .size(52.dp)
                                        .clip(CircleShape)
                                        .background(profileColor(p.color)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // Shows the uppercased first character of the name, or "?"
                                    // when the name is empty.
                                    Text(
                                        p.name.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                                        color = Color(0xFF0A0A0A),
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                                Text(
                                    p.name,
                                    modifier = Modifier.padding(top = 4.dp),
                                    color = textDim,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                    Text(
                        "Add a kids profile? It only sees the Kids libraries — nothing else can reach it.",
                        modifier = Modifier.padding(bottom = 18.dp),
                        color = textDim,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                    // Both Add buttons reopen the same form and differ only in the kind it starts
                    // with.
                    SecondaryButton(
                        "Add kids profile",
                        onClick = { kind = "kid"; step = SetupStep.Create },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(10.dp))
                    SecondaryButton(
                        "Add another",
                        onClick = { kind = "adult"; step = SetupStep.Create },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(10.dp))
                    // Hands over the whole list; each profile in it was already created by the
                    // form's API call.
                    PrimaryButton(
                        "Done",
                        onClick = { onDone(profiles) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        "PINs for profiles can be set at account.example → Account.",
                        modifier = Modifier.padding(top = 16.dp),
                        color = textDim,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * Name + kind + color picker, shared by first-run setup and the
 * new-profile dialog.
 */
@Composable
fun ProfileCreateForm(
    api: Api,
    title: String,
    initialName: String,
    initialKind: String,
    count: Int,
    onCreated: (Profile) -> Unit,
    onCancel: () -> Unit,
) {
    // These values are read from the parameters only on first composition, so later parameter
    // changes do not reset them while the form stays composed.
    var name by remember { mutableStateOf(initialName) }
    var kind by remember { mutableStateOf(initialKind) }
    // The starting color index wraps with the palette size. With count 2 the form opens on the
    // third color, and once count equals the palette size it starts again at the first.
    var colorIndex by remember { mutableStateOf(count % PROFILE_PALETTE.size) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Validates the name, then creates the profile in a coroutine and passes the returned Profile
    // to onCreated; failures stay in the form as error text.
    fun submit() {
        // Trimmed before the check, so a name of only spaces counts as empty and the trimmed form
        // is what gets sent.
        val trimmed = name.trim()
        if (busy) return
        // An empty name never reaches the API; the message shows and busy stays false.
        if (trimmed.isEmpty()) {
            error = "Give the profile a name."
            return
        }
        busy = true
        error = null
        scope.launch {
            try {
                // onCreated runs only after createProfile returns, so callers only ever receive
                // the profile the server returned.
                onCreated(
                    api.createProfile(
                        trimmed,
                        kind,
                        PROFILE_PALETTE[colorIndex],
                    )
                )
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not turned into the generic error message.
                throw e
            } catch (e: ApiException) {
                error = e.message
            } catch (_: Exception) {
                error = "Couldn’t create the profile. Please try again."
            } finally {
                // Resets the flag so Continue becomes tappable again after a failure.
                busy = false
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            title,
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        // Live color preview doubles as the tap-to-cycle color control.
        Row(
            modifier = Modifier.padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each tap moves the color index forward by one and wraps to 0 after the last palette
            // entry; the circle's background shows the chosen color.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(profileColor(PROFILE_PALETTE[colorIndex]))
                    .clickable { colorIndex = (colorIndex + 1) % PROFILE_PALETTE.size },
                contentAlignment = Alignment.Center,
            ) {
                // The initial comes from the trimmed name, so leading spaces do not leave it
                // blank; an empty name shows "?".
                Text(
                    name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                    color = Color(0xFF0A0A0A),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(10.dp))
            Text(
                "Tap the circle to change the color",
                color = textDim,
                fontSize = 12.sp,
            )
        }
        // Input is cut to its first 24 characters on every change, and spaces count even though
        // submit trims them later.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(24) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp),
            label = { Text("Name") },
            singleLine = true,
        )
        Row(
            modifier = Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Kind is kept as the plain strings "adult" and "kid", which go to createProfile
            // unchanged.
            Chip("Adult", selected = kind == "adult", onClick = { kind = "adult" })
            Chip("Kids", selected = kind == "kid", onClick = { kind = "kid" })
        }
        // Shows a single space when there is no error, so the line keeps its height and the
        // buttons below do not shift when an error appears.
        Text(
            error ?: " ",
            modifier = Modifier.padding(top = 8.dp),
            color = errorRed,
            fontSize = 13.sp,
        )
        // Disabled while a request runs, in addition to the busy check inside submit.
        PrimaryButton(
            if (busy) "Creating…" else "Continue",
            onClick = { submit() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        )
        Spacer(Modifier.height(10.dp))
        SecondaryButton(
            "Cancel",
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Modal "New profile" dialog wrapping [ProfileCreateForm].
 */
@Composable
fun ProfileCreateDialog(
    api: Api,
    onCreated: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside, pressing back and pressing Cancel all call onDismiss. The dialog does not
    // hide itself, so the caller must stop composing it in both onDismiss and onCreated.
    Dialog(onDismissRequest = onDismiss) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(surfaceDark)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(20.dp),
        ) {
            // count 0 makes every profile created here start on the first palette color. The
            // created Profile is dropped, so onCreated only signals success.
            ProfileCreateForm(
                api = api,
                title = "New profile",
                initialName = "",
                initialKind = "adult",
                count = 0,
                onCreated = { onCreated() },
                onCancel = onDismiss,
            )
        }
    }
}
