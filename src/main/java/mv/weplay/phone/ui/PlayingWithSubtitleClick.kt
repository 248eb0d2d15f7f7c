/*
 * A click handler object for one subtitle track row. It keeps the state, plan, track, API and
 * scope it was built with, and on every invoke it passes them to onPlayingWithSubtitlePicked.
 */
package mv.weplay.phone.ui

import kotlinx.coroutines.CoroutineScope
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.StreamInfo
import mv.weplay.tv.net.TrackPlan

/**
 * Holds the captured values so onPlayingWithSubtitlePicked receives them unchanged whenever invoked.
 */
internal class PlayingWithSubtitleClick(val state: PlayingWithState, val plan: TrackPlan, val info: StreamInfo, val api: Api, val scope: CoroutineScope) : () -> Unit {
    override operator fun invoke() {
        onPlayingWithSubtitlePicked(state, plan, info, api, scope)
    }
}
