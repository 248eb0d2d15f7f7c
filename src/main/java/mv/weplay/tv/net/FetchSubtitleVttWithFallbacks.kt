/*
 * Fetches a subtitle as WebVTT text by trying up to three routes in turn, returning the first
 * successful, non-blank body. The routes are the server's subs proxy (only when a language is
 * given), Emby directly with the playback token, then the server's Emby passthrough; it returns
 * null if all fail.
 */
package mv.weplay.tv.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.delay
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

// Fetch the VTT subtitle text: first through the server's subs proxy, then from Emby directly
// (two tries), and finally through the Emby passthrough.
internal suspend fun Api.fetchSubtitleVttWithFallbacks(
	language: String?,
	token: PlaybackToken,
	itemId: String,
	sourceId: String,
	subtitleIndex: Int,
	forced: Boolean,
): String? {
	// Blank or whitespace-only language skips the proxy route, e.g. "  " becomes null.
	val lang = language?.trim()?.takeIf { it.isNotEmpty() }
	if (lang != null) {
		try {
			val serverHost = token.serverUrl.toHttpUrlOrNull()?.host
			if (serverHost != null) {
				val proxy = url(
					"/api/subs/${Api.enc(serverHost)}/${Api.enc(itemId)}" +
							"?lang=${Api.enc(lang)}&kind=${if (forced) "forced" else "full"}",
				)
				// The return inside use leaves the whole function; a failed status, a blank body
				// or any exception falls through to the Emby routes.
				client.newCall(Request.Builder().url(proxy).header("Accept", "text/vtt").build()).execute()
					.use { r -> if (r.isSuccessful) r.body?.string().orEmpty().let { if (it.isNotBlank()) return it } }
			}
		} catch (_: Throwable) { /* fall through */ }
	}

	val emby = "${token.serverUrl}/emby/Videos/${Api.enc(itemId)}/${Api.enc(sourceId)}/Subtitles/$subtitleIndex/0/Stream.vtt"
	// Copies the shared client with a 300-second read timeout; both later routes use it, while the
	// proxy call does not.
	val fetchClient = client.newBuilder()
		.readTimeout(300, TimeUnit.SECONDS)
		.build()
	for (attempt in 1..2) {
		try {
			fetchClient.newCall(
				Request.Builder().url(emby).header("Accept", "text/vtt")
					.header("X-Emby-Token", token.token).build(),
			).execute().use { r -> if (r.isSuccessful) r.body?.string().orEmpty().let { if (it.isNotBlank()) return it } }
		} catch (_: IOException) {
		}
		// Two tries with a single 2-second pause between them; only IOException is swallowed, so
		// other exceptions propagate.
		if (attempt < 2) delay(2_000)
	}
	return try {
		fetchClient.newCall(
			Request.Builder().url(url("/api/emby/Videos/${Api.enc(itemId)}/${Api.enc(sourceId)}/Subtitles/$subtitleIndex/0/Stream.vtt"))
				.header("Accept", "text/vtt").build(),
		).execute().use { r -> if (r.isSuccessful) r.body?.string().orEmpty().takeIf { it.isNotBlank() } else null }
	} catch (_: IOException) {
		null
	}
}
