package mv.weplay.tv.download

import org.json.JSONObject

/**
 * One downloaded or in-flight item.
 *
 * `key` is `itemId#variant`, with "original" standing in for a null variant, so each quality of
 * the same item gets its own record.
 */
data class DownloadRecord(
    val itemId: String,
    val variant: String?,
    val title: String,
    val subtitle: String?,
    val fileName: String,
    val sizeBytes: Long,
    val bytesDone: Long,
    val state: DownloadState,
    val error: String?,
    val posterUrl: String?,
    /** Absolute path of a subtitle file, or null. */
    val subtitlePath: String?,
    val addedAt: Long,
    val waitingForNetwork: Boolean = false,
) {
    val key: String get() = keyOf(itemId, variant)

    /**
     * Zero when the size is 0 or unknown, and clamped at 1 when bytesDone runs past sizeBytes; 250
     * of 1000 bytes gives 0.25.
     */
    val progress: Float
        get() = if (sizeBytes > 0) (bytesDone.toFloat() / sizeBytes).coerceIn(0f, 1f) else 0f

    /**
     * Null fields are written as JSON null so that from() reads them back as null and not as text.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("itemId", itemId)
        .put("variant", variant ?: JSONObject.NULL)
        .put("title", title)
        .put("subtitle", subtitle ?: JSONObject.NULL)
        .put("fileName", fileName)
        .put("sizeBytes", sizeBytes)
        .put("bytesDone", bytesDone)
        .put("state", state.name)
        .put("error", error ?: JSONObject.NULL)
        .put("posterUrl", posterUrl ?: JSONObject.NULL)
        .put("subtitlePath", subtitlePath ?: JSONObject.NULL)
        .put("addedAt", addedAt)
        .put("waitingForNetwork", waitingForNetwork)

    companion object {
        // A null variant and the literal "original" give the same key, so they name one record;
        // ("movie-123", "1080p") gives "movie-123#1080p".
        fun keyOf(itemId: String, variant: String?): String = "$itemId#${variant ?: "original"}"

        fun from(o: JSONObject): DownloadRecord {
            val itemId = o.optString("itemId")
            // isNull is also true for a missing key, so absent optional fields come back as null.
            val variant = if (o.isNull("variant")) null else o.optString("variant")
            val title = o.optString("title")
            val subtitle = if (o.isNull("subtitle")) null else o.optString("subtitle")
            val fileName = o.optString("fileName")
            // optLong gives 0 for a missing key, which makes progress read 0.
            val size = o.optLong("sizeBytes")
            val done = o.optLong("bytesDone")
            // An unknown or missing state name becomes FAILED and does not reject the record.
            val state = runCatching { DownloadState.valueOf(o.optString("state")) }
                .getOrDefault(DownloadState.FAILED)
            val error = if (o.isNull("error")) null else o.optString("error")
            val poster = if (o.isNull("posterUrl")) null else o.optString("posterUrl")
            val sub = if (o.isNull("subtitlePath")) null else o.optString("subtitlePath")
            val addedAt = o.optLong("addedAt")
            val waitingForNetwork = o.optBoolean("waitingForNetwork", false) ||
                // Records without the flag count as waiting when they are PAUSED with the
                // Wi-Fi wait message, so they are told apart from user pauses.
                (!o.has("waitingForNetwork") &&
                    o.optString("state") == DownloadState.PAUSED.name &&
                    o.optString("error") == WAITING_FOR_WIFI)
            return DownloadRecord(itemId, variant, title, subtitle, fileName, size, done,
                state, error, poster, sub, addedAt, waitingForNetwork)
        }

        // from() compares stored error text against this, so changing it makes stored records
        // carrying the other text read as user pauses.
        const val WAITING_FOR_WIFI = "Waiting for Wi-Fi"
        const val WAITING_FOR_NETWORK = "Waiting for a connection"
    }
}
