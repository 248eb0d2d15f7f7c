/*
 * Serves as the body of a Compose DisposableEffect. It holds the item, source, user, player, the
 * two shared playback states and the api. invoke passes them, together with the
 * DisposableEffectScope, to playbackStopEffect and returns that function's DisposableEffectResult
 * for Compose to run on disposal.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.PlaybackSource
import mv.weplay.tv.net.User

/** Phone [PlayerScreen]: disposable effect tied to the user and source;
 *  the body is the top-level [playbackStopEffect]. */
class PlaybackStopEffect(
    private val itemId: String,
    private val source: PlaybackSource,
    private val user: User,
    private val player: ExoPlayer,
    private val streamStarted: MutableState<Boolean>,
    private val nextStartTicks: MutableState<Long>,
    private val api: Api,
) : (DisposableEffectScope) -> DisposableEffectResult {

    /**
     * Argument order differs from ProgressReportEffect (streamStarted precedes nextStartTicks here), so keep
     * it matching playbackStopEffect's parameters rather than copying the other effect.
     */
    override fun invoke(effect: DisposableEffectScope): DisposableEffectResult {
        return playbackStopEffect(itemId, source, user, player, streamStarted, nextStartTicks, api, effect)
    }
}
