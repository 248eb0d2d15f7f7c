package mv.weplay.tv.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import mv.weplay.tv.data.Prefs
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

class Api(private val prefs: Prefs) {

    /**
     * Episode/version metadata via the server's emby passthrough, including the
     * episode's parent series id. Throws on failure.
     */
    suspend fun mediaInfo(userId: String, itemId: String): MediaInfo {
        val body = getObject("/api/emby/Users/${enc(userId)}/Items/${enc(itemId)}?Fields=MediaSources,MediaStreams")
        return parseMediaInfo(body)
    }

    /** Effective scope key: "<profileId>:<scopeId>" ("account" as the profile segment if none). */
    private fun prefKey(scopeId: String): String = "${prefs.activeProfileId ?: "account"}:$scopeId"

    /** Saved track pref for a scope, or null. Cached so repeat lookups make no call. */
    suspend fun trackPref(scopeId: String): TrackPref? {
        // Track prefs are profile-scoped; with no active profile there's nothing to look up.
        if (prefs.activeProfileId == null) return null
        // The key includes the active profile, so each profile keeps its own cached pref for the
        // same scope.
        val key = prefKey(scopeId)
        // A cached entry returns even when its value is null, so a scope the server reported as
        // having no pref makes no further call.
        TrackPrefCache.get(key).let { if (it.second) return it.first }
        return try {
            val d = getObject("/api/playstate/tracks/${enc(scopeId)}")
            val pref = parseTrackPref(d.optJSONObject("pref"))
            TrackPrefCache.put(key, pref)
            pref
        } catch (_: Throwable) {
            null   // failure — don't cache a null, retry next time
        }
    }

    /** Save tracks + version tier for a scope. */
    suspend fun saveTrackPref(
        scopeId: String,
        audioLang: String? = null,
        subOff: Boolean = false,
        subLang: String? = null,
        subForced: Boolean = false,
        versionHeight: Int? = null,
    ) {
        if (prefs.activeProfileId == null) return   // track prefs are profile-scoped
        val body = JSONObject()
        // Seed from what we know so a partial (audio-only) save keeps the saved version.
        val keep = TrackPrefCache.get(prefKey(scopeId)).first ?: TrackPref()
        // Fields not passed in this call keep their cached values, so the cache stays a full pref
        // after a partial save.
        var cache = keep
        if (audioLang != null) { body.put("audioLang", audioLang.lowercase()); cache = cache.copy(audioLang = audioLang.lowercase()) }
        // Turning subtitles off wins over any subLang passed in the same call, and it clears the
        // cached language and forced flag.
        if (subOff) { body.put("subMode", "off"); cache = cache.copy(subMode = "off", subLang = null, subForced = false) }
        else if (subLang != null) {
            body.put("subMode", "on").put("subLang", subLang.lowercase()).put("subForced", subForced)
            cache = cache.copy(subMode = "on", subLang = subLang.lowercase(), subForced = subForced)
        }
        // Zero or negative heights are not saved; 1080 is stored as the hint "1080".
        if (versionHeight != null && versionHeight > 0) {
            val hint = versionHeight.toString()
            body.put("versionHint", hint)
            cache = cache.copy(versionHint = hint)
        }
        // When no field was given, neither the cache nor the server is touched.
        if (body.length() == 0) return
        // The cache is written before the PUT, so a later planPlayback sees the new choice even if
        // the write fails.
        TrackPrefCache.put(prefKey(scopeId), cache)
        // Best effort — the cache already reflects it; a failed write is ignored.
        runCatching {
            call("PUT", "/api/playstate/tracks/${enc(scopeId)}", body)
        }
    }

    /**
     * Resolve the full track plan for an item: episode metadata + saved series
     * pref, merged with an explicit per-title choice. Returns null on any
     * server/network failure or a 2.5 s timeout. `seriesId` on the plan is the
     * resolved series (mediaInfo-derived, or the item id itself).
     */
    suspend fun planPlayback(userId: String, itemId: String, canShow4k: Boolean): TrackPlan? =
        withTimeoutOrNull(2500) {
            runCatching {
                val info = mediaInfo(userId, itemId)
                // With no parent series, the item's own id becomes the pref scope, so prefs are
                // kept per title.
                val seriesId = info.seriesId ?: itemId
                // trackPref turns its own failures into null, so a failed pref lookup plans
                // without a pref instead of failing the plan.
                val pref = trackPref(seriesId)
                planTracks(
                    itemId = itemId,
                    versions = info.versions,
                    pref = pref,
                    choice = PlayChoices.get(itemId),
                    canShow4k = canShow4k,
                ).copy(seriesId = seriesId)
            }.getOrNull()
        }

    /** Saved subtitle for the item, resolved on the IO dispatcher. */
    suspend fun savedSubtitle(token: PlaybackToken, itemId: String, language: String = "en"): SavedSubtitle =
        savedSubtitle(token.serverUrl, itemId, language)

    suspend fun savedSubtitle(serverUrl: String, itemId: String, language: String = "en"): SavedSubtitle =
        withContext(Dispatchers.IO) { loadSavedSubtitle(serverUrl, this@Api, itemId, language) }

    /** Online subtitle rows for the item, loaded on the IO dispatcher. */
    suspend fun listOnlineSubtitles(token: PlaybackToken, itemId: String, language: String = "en"): OnlineSubtitleList? =
        withContext(Dispatchers.IO) { loadOnlineSubtitles(token, this@Api, itemId, language) }

    /** Downloads the picked subtitle row's content and returns its text. */
    suspend fun fetchPickedSubtitle(
        token: PlaybackToken, itemId: String, pickId: String, language: String = "en"
    ): String = withContext(Dispatchers.IO) { loadPickedSubtitle(token, this@Api, itemId, language, pickId) }

    /** Whether the server holds a previous save for this item; false on any failure. */
    suspend fun hasPreviousSave(token: PlaybackToken, itemId: String): Boolean {
        // Only the host is used in the path, so servers on the same host with different ports
        // share saves.
        val host = token.serverUrl.toHttpUrlOrNull()?.host ?: return false
        // A dead server/transport must not escape to the caller.
        return runCatching {
            val d = getObject("/api/subs/${enc(host)}/${enc(itemId)}/sync/previous?lang=en")
            d.optBoolean("exists")
        }.getOrDefault(false)
    }

    /** "Use previous save" — asks the server to restore the item's previous save. */
    suspend fun restorePreviousSave(token: PlaybackToken, itemId: String) {
        // Unlike hasPreviousSave, an unparseable server URL here throws with code 0.
        val host = token.serverUrl.toHttpUrlOrNull()?.host
            ?: throw ApiException(0, "bad_server", "Couldn’t tell which server this is playing from.")
        call(
            "POST", "/api/subs/${enc(host)}/${enc(itemId)}/sync/restore",
            JSONObject().put("language", "en"),
        )
    }

    /** Subtitle text stored on the server for the item, loaded on the IO dispatcher. */
    suspend fun fetchStoredSubtitle(token: PlaybackToken, itemId: String, language: String = "en"): String =
        withContext(Dispatchers.IO) { loadStoredSubtitle(token, this@Api, itemId, language) }
}
