/*
 * Shows a screen where the viewer types the code shown on a TV and approves it. Code, busy and
 * message are kept as MutableState objects rather than plain delegates, so the same objects can be
 * handed to ApproveLinkAction as well as read here. launchLinkApproval runs one request over those
 * states: it checks the guard, marks the screen busy, calls the API, then writes the outcome.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.ApiException
import mv.weplay.tv.net.Profile

/**
 * Link a TV: the viewer types the code the TV shows and approves it from this signed-in session.
 * The code is shown upper-cased, as the TV shows it; the server's refusal is shown as given.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun LinkTvScreen(api: Api, activeProfile: Profile, onBack: () -> Unit) {
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState
    val scope = rememberCoroutineScope()
    // The action is keyed on api only. A new Api builds a new action, while the scope and the
    // three states stay the same objects.
    val approve = remember(api) { ApproveLinkAction(scope, codeState, busyState, messageState, api) }

    // imePadding lifts the field and the button above the keyboard.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().imePadding().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary,
            modifier = Modifier.padding(top = 8.dp).size(40.dp).clip(CircleShape).clickable(onClick = onBack).padding(8.dp),
        )
        Text("Link a TV", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(
            "Open WePlay on your TV and enter the code it shows. The TV signs in to this account " +
                "(you’re watching as ${activeProfile.name} here).",
            color = textDim, fontSize = 14.sp,
        )
        // The keyboard offers no suggestions or learning for the code.
        InterceptPlatformTextInput(NoSuggestionsInput) {
            // Each edit is upper-cased, so typing "ab12" stores and shows "AB12".
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.uppercase() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Code") },
                singleLine = true,
                textStyle = TextStyle(color = textPrimary, fontSize = 22.sp, letterSpacing = 4.sp, textAlign = TextAlign.Center),
            )
        }
        // The button is disabled while a request runs or while the code is blank, so a code of
        // only spaces also leaves it off.
        PrimaryButton(
            if (busy) "Approving…" else "Approve",
            onClick = { approve() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && code.isNotBlank(),
        )
        // The outcome line stays absent until an approval has finished or failed.
        message?.let { Text(it, color = textDim, fontSize = 14.sp) }
    }
}

/** Approves the code in [code] through [api]; [busy] covers the request, [message] tells the outcome. */
internal fun launchLinkApproval(
    scope: CoroutineScope,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    api: Api,
): Job? {
    // Returning null without launching means repeated taps during a request, or taps with a blank
    // code, do nothing.
    if (busy.value || code.value.isBlank()) return null
    // busy is set before the launch, so a second call in the same frame already sees it and stops
    // at the guard.
    busy.value = true
    // Clearing the message removes the last outcome while the new request runs.
    message.value = null
    return scope.launch {
        try {
            api.approveLink(code.value)
            // Clearing the code on success also disables the button until a new code is typed.
            code.value = ""
            message.value = "Approved. Your TV will sign in in a moment."
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // An ApiException's message is shown exactly as the server gave it.
            message.value = e.message
        } catch (_: Exception) {
            message.value = "Couldn’t reach WePlay. Check the connection and try again."
        } finally {
            // This runs after success, refusal, failure and cancellation alike, so the button
            // never stays stuck in its busy state.
            busy.value = false
        }
    }
}
