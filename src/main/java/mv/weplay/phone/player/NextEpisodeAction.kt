/*
 * Packs the next-episode handler and its scope, state holders and Api into one object that UI code
 * can call as a plain () -> Unit.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.Chapter
import mv.weplay.tv.net.Item

internal class NextEpisodeAction(val scope: CoroutineScope, val nextEpisode: MutableState<Item?>, val chapterList: MutableState<List<Chapter>>, val api: Api, val itemId: MutableState<String>, val loading: MutableState<Boolean>) : () -> Unit {
    /**
     * Each call passes the same holder objects, so the handler sees their current values rather
     * than copies taken at construction.
     */
    override fun invoke() = onNextEpisodeSelected(scope, nextEpisode, chapterList, api, itemId, loading)
}
