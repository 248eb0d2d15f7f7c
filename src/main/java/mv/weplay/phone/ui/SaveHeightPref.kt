package mv.weplay.phone.ui

import mv.weplay.tv.net.Api
import mv.weplay.tv.net.VersionInfo

/** Persist the max-height preference. */
internal suspend fun saveHeightPref(api: Api, state: PlayingWithState, v: VersionInfo) {
    // Only the height is sent, keyed by the state's scopeId.
    api.saveTrackPref(scopeId = state.scopeId, versionHeight = v.height)
}
