package mv.weplay.phone.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.User

/**
 * Captures the user when built, so invoking later uses that same user.
 */
internal class UserApiCallAction(
    @JvmField val scope: CoroutineScope,
    @JvmField val state: MutableState<DetailSnapshot?>,
    @JvmField val state1: MutableState<String?>,
    @JvmField val api: Api,
    @JvmField val user: User
) : () -> Any? {
    override fun invoke(): Any? {
        // Arguments go to launchUserApiCall positionally; keep the state order.
        return launchUserApiCall(scope, state, state1, api, user)
    }
}
