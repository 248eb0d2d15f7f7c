/*
 * Builds a subtitle URL from the token server's host, item, language and pick id, then requests it
 * once as VTT text with a longer read timeout.
 */
package mv.weplay.tv.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mv.weplay.tv.net.Api.Companion.enc
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/* Download a chosen subtitle by its id. Best-effort: any failure or an
   empty body yields null. */
internal suspend fun Api.loadPickedSubtitle(token: PlaybackToken, itemId: String, language: String, pickId: String): String? = withContext(Dispatchers.IO) {
    // A serverUrl that doesn't parse as an HTTP URL returns null before any request is made.
    val host = token.serverUrl.toHttpUrlOrNull()?.host ?: return@withContext null
    val u = url("/api/subs/${enc(host)}/${enc(itemId)}?lang=${enc(language)}&kind=full&id=${enc(pickId)}")
    // Derives a client with a 75 s read timeout; the shared client keeps its own settings.
    val client = client.newBuilder().readTimeout(75, TimeUnit.SECONDS).build()
    runCatching {
        client.newCall(Request.Builder().url(u).header("Accept", "text/vtt").build()).execute().use { r ->
            if (r.isSuccessful) r.body?.string()?.takeIf { s -> s.isNotBlank() } else null
        }
    }.getOrNull()
}
