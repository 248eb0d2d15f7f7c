package mv.weplay.phone.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.Profile

// Click handler of one digit key in the PIN dialog.
class ProfilePickerPinDialogLambda0(
    private val digit: Char,
    private val pin: MutableState<String>,
    private val entry: MutableState<String?>,
    private val status: MutableState<String>,
    private val scope: CoroutineScope,
    private val api: Api,
    private val profile: Profile,
    private val onDone: () -> Unit,
) : Function0<Unit> {
    /**
     * Passes this key's digit and the shared dialog state to pinDialogDigit, which handles the
     * press.
     */
    override fun invoke() = kotlin.run {
        pinDialogDigit(digit, pin, entry, status, scope, api, profile, onDone)
    }
}
