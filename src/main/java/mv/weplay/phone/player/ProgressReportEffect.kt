/*
 * Wraps the arguments of progressReportEffect in an object that can be passed directly as a
 * DisposableEffect body. The constructor captures the player, coroutine scope, API, item id,
 * source and the two shared states. Each invoke forwards them together with the effect scope. The
 * result it returns is whatever progressReportEffect builds, and that result's dispose ends the
 * effect.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.PlaybackSource

/** Phone [PlayerScreen]: disposable effect for the player; the body is the top-level [progressReportEffect]. */
class ProgressReportEffect(
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    private val api: Api,
    private val itemId: String,
    private val source: PlaybackSource,
    private val nextStartTicks: MutableState<Long>,
    private val streamStarted: MutableState<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {

    /**
     * Runs when the effect enters composition; the result's dispose runs when it leaves or its
     * keys change. Arguments are positional and must keep progressReportEffect's parameter order.
     */
    override fun invoke(effect: DisposableEffectScope): DisposableEffectResult {
        return progressReportEffect(player, scope, api, itemId, source, nextStartTicks, streamStarted, effect)
    }
}
