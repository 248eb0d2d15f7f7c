package mv.weplay.tv.net

import org.json.JSONObject

/** A person entry from a discover response; blank optional fields become null. */
data class DiscoverPerson(
    val id: Int,
    val name: String,
    val profileUrl: String?,
    val knownFor: String?,
) {
    companion object {
        /**
         * optInt and optString never throw, so a missing id becomes 0 and a missing name an empty
         * string.
         */
        fun from(o: JSONObject) = DiscoverPerson(
            id = o.optInt("id"),
            name = o.optString("name"),
            profileUrl = o.optString("profileUrl").ifBlank { null },
            knownFor = o.optString("knownFor").ifBlank { null },
        )
    }
}
