package mv.weplay.tv.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mv.weplay.tv.net.Api.Companion.enc
import okhttp3.Request

/**
 * Fetch + parse the seek-bar thumbnail index (`index.bif`) for [itemId] from
 * [serverUrl]. Null when the response is not successful or the fetch/parse fails.
 */
internal suspend fun Api.trickplay(serverUrl: String, itemId: String): Trickplay? = withContext(Dispatchers.IO) {
    runCatching {
        val req = Request.Builder()
            .url("$serverUrl/emby/Videos/${enc(itemId)}/index.bif")
            .build()
        // use closes the response on every path, including the early null return.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@runCatching null
            resp.body?.bytes()?.let { Trickplay.parse(it) }
        }
    }.getOrNull()
}
