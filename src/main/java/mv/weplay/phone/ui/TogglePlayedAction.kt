/*
 * Bundles the state and services that a played-status toggle needs into a no-argument callback,
 * which hands them to launchTogglePlayed and returns its result.
 */
package mv.weplay.phone.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.User

/**
 * The fields are plain JVM fields, without getters.
 */
internal class TogglePlayedAction(
    @JvmField val scope: CoroutineScope,
    @JvmField val snap: MutableState<DetailSnapshot?>,
    @JvmField val note: MutableState<String?>,
    @JvmField val api: Api,
    @JvmField val user: User
) : () -> Any? {
    override fun invoke(): Any? {
        // Arguments go to launchTogglePlayed positionally; keep the state order.
        return launchTogglePlayed(scope, snap, note, api, user)
    }
}
