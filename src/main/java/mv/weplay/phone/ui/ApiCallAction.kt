package mv.weplay.phone.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import mv.weplay.tv.net.Api

/**
 * Holds its arguments so the call can run later as a no-argument action.
 */
class ApiCallAction(
    @JvmField val scope: CoroutineScope,
    @JvmField val state: MutableState<String>,
    @JvmField val state1: MutableState<Boolean>,
    @JvmField val state2: MutableState<String?>,
    @JvmField val api: Api
) : () -> Any? {
    override fun invoke(): Any? {
        // Arguments go to launchApiCall positionally, so the state order matters.
        return launchApiCall(scope, state, state1, state2, api)
    }
}
