package mv.weplay.phone.ui

import mv.weplay.tv.net.Api

/** Persist the forced-only preference. */
internal suspend fun saveForcedPref(api: Api, state: PlayingWithState) {
    // Always sends true, so this call never clears the flag.
    api.saveTrackPref(scopeId = state.scopeId, forced = true)
}
