package mv.weplay.phone.ui

import mv.weplay.tv.net.Api
import mv.weplay.tv.net.StreamInfo

/**
 * Persist the chosen stream as a track preference: its language together
 * with the stream's forced flag.
 */
internal suspend fun saveSubtitleTrackPref(api: Api, state: PlayingWithState, lang: String, s: StreamInfo) {
    // The language comes from the caller; only the forced flag is read from s.
    api.saveTrackPref(scopeId = state.scopeId, subLang = lang, subForced = s.isForced)
}
