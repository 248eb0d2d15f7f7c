/*
 * Posts a progress report to the server whenever the player's playing state flips in either
 * direction. The report body is built inside the coroutine, so it reflects the player and shared
 * state when the coroutine runs.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import mv.weplay.tv.net.Api
import mv.weplay.tv.net.PlaybackSource

/** Reports a progress tick to Emby whenever playback starts or pauses. */
internal class PlayingListener(
    private val scope: CoroutineScope,
    private val api: Api,
    private val itemId: String,
    private val resolved: PlaybackSource,
    private val exo: ExoPlayer,
    private val streamStarted: MutableState<Boolean>,
    private val nextStartTicks: MutableState<Long>,
) : Player.Listener {

    /**
     * There is no debouncing, so rapid play and pause flips send one request each.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // The request runs in scope rather than inside the player callback.
        scope.launch {
            api.report("Sessions/Playing/Progress", reportBody(itemId, resolved, exo, streamStarted, nextStartTicks))
        }
    }
}
