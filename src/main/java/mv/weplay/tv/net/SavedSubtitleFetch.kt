package mv.weplay.tv.net

import mv.weplay.tv.net.Api.Companion.enc
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Provenance of the subtitle cues the broker has already stored for
 * [itemId] in [language], or null when there is no record or the request
 * fails. [serverUrl] is reduced to its bare host to key the broker namespace.
 */
internal suspend fun Api.loadSavedSubtitle(
    serverUrl: String,
    itemId: String,
    language: String,
): SavedSubtitle? {
    // An unparseable serverUrl returns null before any request is made.
    val host = serverUrl.toHttpUrlOrNull()?.host ?: return null
    return runCatching {
        val v = getObject(
            "/api/subs/${enc(host)}/${enc(itemId)}/saved?lang=${enc(language)}",
        )
        // A response without a "stored" object yields null; absent fields inside it fall back to
        // opt defaults rather than throwing.
        v.optJSONObject("stored")?.let { s ->
            SavedSubtitle(
                source = s.optString("source"),
                confidence = s.optString("confidence"),
                cues = s.optInt("cues"),
            )
        }
    }.getOrNull()
}
