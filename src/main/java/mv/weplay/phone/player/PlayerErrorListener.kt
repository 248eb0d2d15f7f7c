/*
 * Turns ExoPlayer errors into recovery steps by writing the screen's shared Compose state rather
 * than calling back into the screen. Network errors use the netRetry budget and a delayed
 * reloadAt. reloadAt sets nextStartTicks and bumps attempt, so the screen's resolve effect fetches
 * a new source and remember(src) builds a new player. Every other error first gets one in-place
 * re-prepare per minute, and further failures inside that minute go to recoverStream. The url
 * captured from resolved ties a delayed reload to the source this listener was attached for.
 */
package mv.weplay.phone.player

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mv.weplay.tv.net.PlaybackSource
import mv.weplay.tv.net.delayUnlessBackOnline
import mv.weplay.tv.net.isDeviceOnline
import mv.weplay.tv.player.BandwidthReadings
import mv.weplay.tv.player.StreamRetry

/** Phone [PlayerScreen]: [Player.Listener] for direct streams. Network errors reload at the
 *  current position after the retry delay (cut short once the device is back online) or show a
 *  trouble message when retries run out; other errors re-prepare at most once a minute and
 *  otherwise go to stream recovery. */
class PlayerErrorListener(
    private val netRetry: StreamRetry,
    private val context: Context,
    private val resolved: PlaybackSource,
    private val scope: CoroutineScope,
    private val exo: ExoPlayer,
    private val streamStarted: MutableState<Boolean>,
    private val nextStartTicks: MutableState<Long>,
    private val error: MutableState<String?>,
    private val switching: MutableState<Boolean>,
    private val reconnecting: MutableState<Boolean>,
    private val source: MutableState<PlaybackSource?>,
    private val attempt: MutableState<Int>,
    private val preparedRetryAt: MutableState<Long>,
    private val bw: BandwidthReadings,
    private val recoveryCount: MutableState<Int>,
    private val lastRecoveryAt: MutableState<Long>,
    private val qualityCap: MutableState<Int?>,
    private val currentCap: MutableState<Int?>,
    private val recoveryCap: MutableState<Int?>,
    private val lastDownshiftAt: MutableState<Long>,
) : Player.Listener {

    override fun onPlayerError(e: PlaybackException) {
        if (StreamRetry.isNetworkPlaybackError(e.errorCode)) {
            // Taken before any wait so a reload resumes where playback failed, and kept as the
            // next start if retries run out.
            val at = positionTicks(exo, streamStarted, nextStartTicks)
            // Each network error uses up one step of the budget. The screen's polling loop earns
            // it back through netRetry.onTick after steady playback.
            val wait = netRetry.next()
            // A null wait means retries are used up: no reload is scheduled, and the position is
            // kept for a later manual start.
            if (wait == null) {
                nextStartTicks.value = at
                // Whether the device is online is passed to troubleMessage, so the message can
                // differ between a lost connection and a failing stream.
                error.value = StreamRetry.troubleMessage(isDeviceOnline(context), "phone")
                return
            }
            // Set before the delay so the reconnecting state shows for the whole wait.
            switching.value = true
            reconnecting.value = true
            // Captured now so that a reload after the delay only runs if the same source is still
            // current, never on a stream switched to meanwhile.
            val url = resolved.url
            scope.launch {
                delayUnlessBackOnline(context, wait)
                // source is read after the wait, not when the error arrived. If it has become null
                // or another URL, the reload is dropped, and switching stays set until the next
                // resolve clears it.
                if (source.value?.url == url) { reloadAt(switching, nextStartTicks, attempt, at) }
            }
            return
        }
        // preparedRetryAt starts at 0, so an error in the first 60 000 ms of device uptime skips
        // the re-prepare and goes straight to recoverStream.
        val now = SystemClock.uptimeMillis()
        // uptimeMillis is monotonic, so a wall-clock change can't reopen the window. A plain
        // re-prepare is tried at most once per 60 s; any further failure in that window goes to
        // recoverStream.
        if (now - preparedRetryAt.value > 60_000L) {
            preparedRetryAt.value = now
            // After an error, prepare() makes ExoPlayer try the same media item again. The same
            // player is kept and no new source is resolved.
            exo.prepare()
            exo.play()
        } else recoverStream(bw, recoveryCount, error, lastRecoveryAt, qualityCap, currentCap, recoveryCap, lastDownshiftAt, exo, streamStarted, nextStartTicks, switching, attempt)
    }
}
