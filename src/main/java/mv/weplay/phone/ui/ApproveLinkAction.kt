/*
 * Stores a scope, the link-code, busy and message states and the API, so launchLinkApproval can
 * run later as a no-argument callback returning its result.
 */
package mv.weplay.phone.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import mv.weplay.tv.net.Api

/**
 * Holds its arguments so the call can run later as a no-argument action.
 */
class ApproveLinkAction(
    @JvmField val scope: CoroutineScope,
    @JvmField val code: MutableState<String>,
    @JvmField val busy: MutableState<Boolean>,
    @JvmField val message: MutableState<String?>,
    @JvmField val api: Api
) : () -> Any? {
    override fun invoke(): Any? {
        // Arguments go to launchLinkApproval positionally, so the state order matters.
        return launchLinkApproval(scope, code, busy, message, api)
    }
}
