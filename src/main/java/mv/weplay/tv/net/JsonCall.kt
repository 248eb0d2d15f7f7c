package mv.weplay.tv.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mv.weplay.tv.net.Api.Companion.JSON_MEDIA
import mv.weplay.tv.net.Api.Companion.fallback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/* Sends a JSON request and returns the response body text. A network failure
   or a non-2xx status is turned into an ApiException. */
internal suspend fun Api.call(
    method: String,
    path: String,
    body: JSONObject? = null,
): String = withContext(Dispatchers.IO) {
    // A null body still sends "{}" on non-GET methods; GET ignores rb.
    val json = (body ?: JSONObject()).toString()
    val rb = json.toRequestBody(JSON_MEDIA)
    val req = Request.Builder()
        .url(url(path))
        .header("Accept", "application/json")
        .apply { if (method == "GET") get() else method(method, rb) }
        .build()
    val resp = try {
        client.newCall(req).execute()
    } catch (e: IOException) {
        // Status 0 marks that no HTTP response arrived; the IOException itself is dropped.
        throw ApiException(status = 0, code = "network", message = "Couldn’t reach WePlay. Check the connection and try again.")
    }
    resp.use {
        // Read before the status check so the error branch can parse it; a missing body becomes
        // empty text.
        val text = it.body?.string().orEmpty()
        if (!it.isSuccessful) {
            // A non-JSON error body leaves parsed null, so a 503 with text "oops" gets code
            // "http_503" and fallback(503).
            val parsed = runCatching { JSONObject(text) }.getOrNull()
            // Error bodies carrying a statusCode field get the local fallback message instead of the server's.
            val hardcoded = parsed != null && parsed.has("statusCode")
            throw ApiException(
                status = it.code,
                code = parsed?.optString("error").orEmpty().ifBlank { "http_${it.code}" },
                message = if (hardcoded) fallback(it.code) else (parsed?.optString("message")?.takeIf(String::isNotBlank) ?: fallback(it.code)),
            )
        }
        text
    }
}
