package mv.weplay.tv.net

import org.json.JSONObject

/** A credited person: name, role and profile image, plus a person id. */
data class CastMember(val name: String, val character: String?, val profileUrl: String?, val personId: Int = 0) {
    companion object {
        /**
         * Missing keys read as empty strings: a blank character or profileUrl becomes null, and a
         * missing id becomes 0.
         */
        fun from(o: JSONObject) = CastMember(
            name = o.optString("name"),
            character = o.optString("character").takeUnless { it.isBlank() },
            profileUrl = o.optString("profileUrl").takeIf { it.isNotBlank() },
            personId = o.optInt("id", 0)
        )
    }
}
