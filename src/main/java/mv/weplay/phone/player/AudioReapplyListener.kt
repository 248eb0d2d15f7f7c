/*
 * Keeps the chosen audio track applied on an ExoPlayer. Every track change calls applyLocalAudio
 * with the resolved source and the current value of audioIndex, which the screen may change at any
 * time.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import mv.weplay.tv.net.PlaybackSource

/** Phone [PlayerScreen]: re-applies the chosen audio track whenever the tracks change. */
class AudioReapplyListener(
    private val exo: ExoPlayer,
    private val audioIndex: MutableState<Int?>,
    private val resolved: PlaybackSource,
) : Player.Listener {

    /**
     * Same re-apply as AudioMismatchListener without the mismatch check; audioIndex is read on
     * each change so a later selection takes effect.
     */
    override fun onTracksChanged(tracks: Tracks) {
        applyLocalAudio(resolved, exo, audioIndex.value)
    }
}
