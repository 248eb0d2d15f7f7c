package mv.weplay.tv.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mv.weplay.tv.net.Api.Companion.enc
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/* Fetch the stored subtitle for an item; a 404 means none is stored. */
internal suspend fun Api.loadStoredSubtitle(token: PlaybackToken, itemId: String, language: String): String? = withContext(Dispatchers.IO) {
    // An unparseable server URL returns null without a request.
    val host = token.serverUrl.toHttpUrlOrNull()?.host ?: return@withContext null
    val u = url("/api/subs/${enc(host)}/${enc(itemId)}?lang=${enc(language)}&kind=full")
    val client = client.newBuilder().readTimeout(75, TimeUnit.SECONDS).build()
    // One retry after 2 s on a network error or a non-success status.
    repeat(2) { attempt ->
        try {
            // A 404 ends at once without retry; a blank 2xx body also returns null unretried.
            client.newCall(Request.Builder().url(u).header("Accept", "text/vtt").build()).execute().use { r ->
                if (r.code == 404) return@withContext null
                if (r.isSuccessful) return@withContext r.body?.string()?.takeIf { it.isNotBlank() }
            }
        } catch (e: IOException) {
            // network error: fall through to the retry
        }
        // The wait falls only between attempts: at most two requests and one 2 s pause, then null.
        if (attempt == 0) delay(2_000)
    }
    null
}
