/*
 * Ends a PlaybackSession when the player's effect is disposed. It reports the stop position that
 * positionTicks derives from exo and the two shared states. It then clears the session's play,
 * pause, seek and skip actions so the session no longer calls into this player.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import mv.weplay.tv.player.PlaybackSession

internal class PlaybackSessionDisposable(val session: PlaybackSession, val exo: ExoPlayer, val streamStarted: MutableState<Boolean>, val nextStartTicks: MutableState<Long>) : DisposableEffectResult {
    override fun dispose() {
        // Ticks are divided by 10,000 before reporting, so 50,000,000 ticks is passed as 5,000.
        session.stopped(positionTicks(exo, streamStarted, nextStartTicks) / 10_000L)
        // clear the control callbacks once the player goes away
        session.playAction = null
        session.pauseAction = null
        session.seekAction = null
        session.skipAction = null
    }
}
