/*
 * Packs retryWithSource's fourteen arguments into a no-argument retry callback for the case where
 * the playback source is already known. source, scope, api and itemId are fixed vals set at
 * construction. The ten MutableStates, including the holder of the current Player, are held by
 * reference, so invoke passes their latest values. A different source needs a new instance.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.PlaybackSource

/** Phone [PlayerScreen] retry callback for a known source; the body is the top-level [retryWithSource]. */
class RetryWithSourceAction(
    private val source: PlaybackSource,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val audioIndex: MutableState<Int?>,
    private val position: MutableState<Long>,
    private val reconnecting: MutableState<Boolean>,
    private val player: MutableState<Player?>,
    private val api: Api,
    private val itemId: String,
    private val initTicks: MutableState<Long>,
    private val pendingAutoSync: MutableState<Boolean>,
    private val was: MutableState<String?>,
    private val attempt: MutableState<Int>,
    private val switching: MutableState<Boolean>,
) : () -> Unit {

    /**
     * Differs from RetryPlaybackAction by also passing source, position, reconnecting and player.
     * error and was share a type, as do position and initTicks, so a swap compiles silently.
     */
    override fun invoke() {
        retryWithSource(source, scope, error, audioIndex, position, reconnecting, player, api, itemId, initTicks, pendingAutoSync, was, attempt, switching)
    }
}
