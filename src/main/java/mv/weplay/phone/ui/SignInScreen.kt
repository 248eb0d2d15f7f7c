/*
 * Shows a sign-in form and sends its username and password to api.signIn. A local submit function
 * checks the fields, marks the screen busy and launches the call in the composition's scope. The
 * resulting User goes to onDone, while a refusal or a network failure becomes the message shown
 * above the fields.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.ApiException
import mv.weplay.tv.net.User

/**
 * Username and password sign-in. [initialMessage] (why the app came here, e.g. a lapsed session)
 * shows until the first attempt; the server's refusal replaces it. Empty fields are never sent.
 */
@Composable
fun SignInScreen(
    api: Api,
    initialMessage: String?,
    onDone: (User) -> Unit,
) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The message is seeded from initialMessage once; because remember has no key, later changes
    // to that argument do not replace it.
    var message by remember { mutableStateOf(initialMessage) }
    val scope = rememberCoroutineScope()

    fun submit() {
        // A second tap while a request is running is ignored.
        if (busy) return
        // Only the username is trimmed, so " bob " is sent as "bob" while the password is sent
        // exactly as typed. A password made only of spaces counts as filled.
        val name = username.trim()
        if (name.isEmpty() || password.isEmpty()) {
            // This check runs locally and sends nothing.
            message = "Enter your username and password."
            return
        }
        busy = true
        // Clears the initial or previous message for the new attempt.
        message = null
        scope.launch {
            try {
                // The User returned by signIn goes straight to onDone.
                onDone(api.signIn(name, password))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope stops the coroutine instead
                // of showing an error.
                throw e
            } catch (e: ApiException) {
                message = e.message
            } catch (_: Exception) {
                message = "Couldn’t reach WePlay. Check the connection and try again."
            } finally {
                // busy is reset on every outcome, so the button never stays disabled.
                busy = false
            }
        }
    }

    // Scrolling and imePadding keep both fields and the button reachable while the keyboard is
    // open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 28.dp, vertical = 96.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Sign in to WePlay", color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        message?.let {
            Text(it, color = textDim, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Username") },
            singleLine = true,
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // Only busy disables the button. With empty fields a tap still runs submit, so its prompt
        // appears.
        PrimaryButton(
            if (busy) "Signing in…" else "Sign in",
            onClick = { submit() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        )
    }
}
