/*
 * Asks the server's subs proxy for an item's online subtitle candidates in one language and turns
 * the JSON reply into an OnlineSubtitleList. The list holds an optional stored subtitle plus the
 * options, with exact matches first and then the rest.
 */
package mv.weplay.tv.net

import java.util.concurrent.TimeUnit
import kotlin.io.use
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// Online subtitles.
internal suspend fun Api.loadOnlineSubtitles(token: PlaybackToken, itemId: String, language: String): OnlineSubtitleList {
	// The playback server's host keys the proxy path; an unparseable server URL fails early with
	// status 0.
	val host = token.serverUrl.toHttpUrlOrNull()?.host
		?: throw ApiException(0, "bad_server", "Couldn’t tell which server this is playing from.")
	val listClient = client.newBuilder()
		.readTimeout(75, TimeUnit.SECONDS)
		.build()
	val j = listClient.newCall(
		Request.Builder()
			.url(url("/api/subs/${Api.enc(host)}/${Api.enc(itemId)}/list?lang=${Api.enc(language)}"))
			.build(),
	).execute().use { r ->
		if (!r.isSuccessful) throw ApiException(r.code, "list_failed", "Couldn’t search right now.")
		// A missing body becomes "", which JSONObject rejects with an exception.
		JSONObject(r.body?.string().orEmpty())
	}
	val s = j.optJSONObject("stored")
	val stored = s?.let { SavedSubtitle(it.optString("source"), it.optString("confidence"), it.optInt("cues")) }
	// The two arrays are concatenated without deduplication, so an id present in both appears
	// twice.
	val options = parseOptions(j.optJSONArray("exact"), exact = true) + parseOptions(j.optJSONArray("items"), exact = false)
	return OnlineSubtitleList(stored, options)
}

/**
 * Skips entries that are not objects or lack a non-empty id, treats a literal "null" release as
 * absent, and marks every exact entry as matching our file.
 */
private fun parseOptions(arr: JSONArray?, exact: Boolean): List<OnlineSubtitleOption> {
	if (arr == null) return emptyList()
	val out = ArrayList<OnlineSubtitleOption>()
	for (i in 0 until arr.length()) {
		val o = arr.optJSONObject(i) ?: continue
		val id = o.optString("id").takeIf { it.isNotEmpty() } ?: continue
		out.add(
			OnlineSubtitleOption(
				id = id,
				kind = o.optString("kind", "full"),
				ai = o.optBoolean("ai"),
				cues = o.optInt("cues"),
				release = o.optString("release").takeIf { it.isNotBlank() && it != "null" },
				matchesOurFile = exact || o.optBoolean("matchesOurFile"),
				exact = exact,
			),
		)
	}
	return out
}
