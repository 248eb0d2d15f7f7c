/*
 * Fetches the item's trickplay info from the token's server and publishes it into a Compose state.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.MutableState

import mv.weplay.tv.net.Api
import mv.weplay.tv.net.PlaybackToken
import mv.weplay.tv.net.Trickplay
import mv.weplay.tv.net.trickplay

/** Fetch the item's trickplay info; null when the request fails. */
internal class TrickplayLoader(
    private val api: Api,
    private val token: PlaybackToken,
    private val itemId: String,
    private val trickplayState: MutableState<Trickplay?>,
) {

    suspend fun run() {
        // Any exception thrown by the request becomes null, which overwrites whatever the state
        // held before.
        trickplayState.value = runCatching { api.trickplay(token.serverUrl, itemId) }.getOrNull()
    }
}
