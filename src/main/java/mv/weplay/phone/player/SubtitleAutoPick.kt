/*
 * Asks the server for a saved subtitle choice for this item. If the user's subtitle mode says the
 * saved choice should win, the selection switches to the online subtitle index and is marked as
 * auto-chosen online.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.MutableState

import mv.weplay.tv.data.Prefs
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.ONLINE_SUBTITLE_INDEX
import mv.weplay.tv.net.PlaybackToken
import mv.weplay.tv.net.shouldPreferSaved

/** If the server has a remembered subtitle pick for this item, prefer that over the auto-pick. */
internal class SubtitleAutoPick(
    private val api: Api,
    private val token: PlaybackToken,
    private val itemId: String,
    private val prefs: Prefs,
    private val autoPicked: Int?,
    private val subIndex: MutableState<Int?>,
    private val autoOnline: MutableState<Boolean>,
) {

    suspend fun run() {
        val saved = api.savedSubtitle(token, itemId)
        if (!shouldPreferSaved(saved, prefs.subtitleMode)) return
        // If the selection changed since the auto-pick, this returns without touching it, so a
        // slow reply never overrides a manual choice.
        if (subIndex.value != autoPicked) return
        // If the auto-pick already is the online index, nothing is written.
        if (autoPicked != ONLINE_SUBTITLE_INDEX) {
            subIndex.value = ONLINE_SUBTITLE_INDEX
            autoOnline.value = true
        }
    }
}
