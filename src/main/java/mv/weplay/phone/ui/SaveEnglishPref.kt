package mv.weplay.phone.ui

import mv.weplay.tv.net.Api

/** Persist English ("eng") as the subtitle language preference. */
internal suspend fun saveEnglishPref(api: Api, state: PlayingWithState) {
    // The language is fixed, whatever stream is currently playing.
    api.saveTrackPref(scopeId = state.scopeId, subLang = "eng")
}
