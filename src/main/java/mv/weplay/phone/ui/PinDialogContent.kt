/*
 * Renders a four-digit PIN entry panel with a title, four progress dots, a status line, a numpad,
 * backspace and a Cancel link. The caller owns the pin, message and busy states, and this code
 * reads and writes them in place. Digit keys go through pinDialogDigit, which appends the digit
 * and calls submit when the fourth one arrives. Nothing here resets pin or busy after submit, so
 * further digits are ignored until the caller changes them.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mv.weplay.tv.net.Profile

/** Numpad and PIN dots shown inside the PIN dialog; [submit] is called once four digits are entered. */
@Composable
fun PinDialogContent(
    profile: Profile,
    pin: MutableState<String>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    submit: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // Binds the shared states once so each key's click lambda only has to pass its character.
    fun press(c: Char) = pinDialogDigit(c, pin, message, busy, submit)
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(surfaceDark)
            .padding(horizontal = 28.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("PIN for ${profile.name}", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)

        // PIN dots
        Row(
            modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A dot is filled when its index is below the entered length; for example, pin "12"
            // fills dots 0 and 1.
            repeat(4) { i ->
                Box(
                    Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(if (i < pin.value.length) brand else Color.White.copy(alpha = 0.18f))
                )
            }
        }
        // An error message takes precedence, then "Checking…" while busy; otherwise a blank space
        // is shown.
        Text(
            text = message.value ?: if (busy.value) "Checking…" else " ",
            color = if (message.value != null) errorRed else textDim,
            fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 10.dp),
        )

        // numpad
        listOf("123", "456", "789").forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                row.forEach { ch -> PinKey(ch.toString(), enabled = !busy.value) { press(ch) } }
            }
            Spacer(Modifier.height(12.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // A 64 dp placeholder takes the left slot of the bottom row, so 0 and backspace follow
            // it.
            Spacer(Modifier.size(64.dp))
            PinKey("0", enabled = !busy.value) { press('0') }
            // Backspace is enabled only when not busy and some digit exists; it also clears any
            // error, but never calls submit.
            PinKey("⌫", enabled = !busy.value && pin.value.isNotEmpty()) {
                pin.value = pin.value.dropLast(1); message.value = null
            }
        }

        Spacer(Modifier.height(18.dp))
        Text(
            "Cancel", color = textDim, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .clickable(onClick = onCancel)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}

/** One digit key of the PIN pad: appends [c] and submits the fourth digit. */
internal fun pinDialogDigit(
    c: Char,
    pin: MutableState<String>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    submit: (String) -> Unit,
) {
    // Ignores presses while busy or once four digits are held, so a fifth press neither extends
    // the pin nor submits again.
    if (busy.value || pin.value.length >= 4) return
    message.value = null
    pin.value += c
    // Fires only on reaching length four; for example, "123" plus '4' gives "1234", which is
    // submitted.
    if (pin.value.length == 4) submit(pin.value)
}
