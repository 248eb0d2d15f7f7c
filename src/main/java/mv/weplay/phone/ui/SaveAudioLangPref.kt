/*
 * Sends only the audio language as a track preference, keyed by the state's scopeId.
 */
package mv.weplay.phone.ui

import mv.weplay.tv.net.Api

/** Persist the language preference. */
internal suspend fun saveAudioLangPref(api: Api, state: PlayingWithState, lang: String) {
    api.saveTrackPref(scopeId = state.scopeId, audioLang = lang)
}
