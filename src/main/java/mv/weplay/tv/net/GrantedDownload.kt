package mv.weplay.tv.net

import org.json.JSONObject

/**
 * One backend-served variant file, fetched at tap time.
 *
 * [sizeBytes] is null when not positive; [url] is null when blank.
 */
data class GrantedDownload(
    val source: String,
    val fileName: String,
    val sizeBytes: Long?,
    val path: String,
    val url: String?,
    val limit: Int,
    val remaining: Int,
) {
    companion object {
        /**
         * Missing fields fall back: source "original", fileName "download", path empty, counts 0.
         */
        fun from(o: JSONObject) = GrantedDownload(
            source = o.optString("source", "original"),
            fileName = o.optString("fileName", "download"),
            sizeBytes = o.optLong("sizeBytes", -1L).takeIf { it > 0 },
            path = o.optString("path", ""),
            // An explicit JSON null is no url; org.json's optString would give the text "null".
            url = if (o.isNull("url")) null else o.optString("url", "").ifBlank { null },
            limit = o.optInt("limit", 0),
            remaining = o.optInt("remaining", 0),
        )
    }
}
