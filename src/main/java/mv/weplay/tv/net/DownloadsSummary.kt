/*
 * Parses download quota and entitlement from JSON, defaulting absent fields to false or zero.
 */
package mv.weplay.tv.net

import org.json.JSONObject

/** Download quota and entitlement. */
data class DownloadsSummary(
    val entitled: Boolean,
    val limit: Int,
    val used: Int?,
    val remaining: Int,
) {
    companion object {
        /**
         * A missing or JSON-null "used" becomes null, not zero.
         */
        fun from(o: JSONObject) = DownloadsSummary(
            entitled = o.optBoolean("entitled", false),
            limit = o.optInt("limit", 0),
            used = if (o.isNull("used")) null else o.optInt("used"),
            remaining = o.optInt("remaining", 0),
        )
    }
}
