package mv.weplay.tv.net

import org.json.JSONObject

/** One quality/size tier the backend reports for a download. */
data class DownloadOption(val variant: String, val sizeBytes: Long?) {
    /** Friendly name shown on the picker. */
    val label: String get() = when (variant) {
        "720p" -> "Data saver · 720p"
        "1080p" -> "Compact · 1080p"
        else -> "Original"
    }
    /** One-line benefit hint. */
    val hint: String get() = when (variant) {
        "720p" -> "Smallest file, easy on mobile data"
        "1080p" -> "Great quality, smaller file"
        else -> ""
    }

    companion object {
        /**
         * A missing variant counts as "original", and a missing, zero or negative size becomes
         * null.
         */
        fun from(o: JSONObject) = DownloadOption(
            variant = o.optString("variant", "original"),
            sizeBytes = o.optLong("sizeBytes", -1L).takeIf { it > 0 },
        )
    }
}
