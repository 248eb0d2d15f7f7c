package mv.weplay.phone.ui

import mv.weplay.tv.net.Api

/** Persist subtitles off. */
internal suspend fun saveSubOffPref(api: Api, state: PlayingWithState) {
    // Off also clears the saved subtitle language and forced flag.
    api.saveTrackPref(scopeId = state.scopeId, subOff = true)
}
