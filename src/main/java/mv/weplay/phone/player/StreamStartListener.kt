/*
 * Raises a shared streamStarted flag from ExoPlayer callbacks; it is added to the player and later
 * removed through StreamStartListenerDisposable.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/** Phone [PlayerScreen]: [Player.Listener] that marks the stream as started once the
 *  first frame is rendered or playback begins. */
class StreamStartListener(
    private val streamStarted: MutableState<Boolean>,
) : Player.Listener {

    /**
     * Fires once a video frame is drawn; audio-only playback depends on onIsPlayingChanged below
     * instead.
     */
    override fun onRenderedFirstFrame() {
        streamStarted.value = true
    }

    /**
     * A pause never clears streamStarted; this listener only ever sets it to true.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) streamStarted.value = true
    }
}
