/*
 * Ties one subtitle track and the player's shared state into a no-argument callback that forwards
 * to onSubtitleSelected, so each subtitle menu entry can carry its own handler.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.Chapter
import mv.weplay.tv.net.SubtitleTrackInfo

internal class SubtitleSelectionAction(val info: SubtitleTrackInfo, val subtitleState: MutableState<SubtitleManager?>, val itemId: String, val scope: CoroutineScope, val api: Api, val menuExpanded: MutableState<Boolean>, val loading: MutableState<Boolean>, val error: MutableState<String?>, val selectedTrack: MutableState<SubtitleTrackInfo?>, val player: ExoPlayer, val streamStarted: MutableState<Boolean>, val nextStartTicks: MutableState<Long>, val dialogOpen: MutableState<Boolean>, val subtitleList: MutableState<List<SubtitleTrackInfo>>, val chapterList: MutableState<List<Chapter>>) : () -> Unit {
    /**
     * info and itemId are fixed when the object is built, but the MutableState holders are passed
     * as they are, so the handler works on their current values.
     */
    override fun invoke() = onSubtitleSelected(info, subtitleState, itemId, scope, api, menuExpanded, loading, error, selectedTrack, player, streamStarted, nextStartTicks, dialogOpen, subtitleList, chapterList)
}
