package mv.weplay.tv.net

import android.util.Base64

data class Profile(
    val id: String,
    val name: String,
    val kind: String,
    val color: String,
    val hasPin: Boolean,
    val avatar: String? = null,
) {
    val kid: Boolean get() = kind == "kid"

    /**
     * Parse the `avatar` token into a render-ready model.
     * • "preset:<key>" → an asset URL built from [baseUrl].
     * • "data:image/...;base64,<bytes>" → decoded bytes.
     * • anything else (including null or an invalid token) → null, caller falls back.
     */
    fun avatarModel(baseUrl: String): AvatarModel? {
        val a = avatar ?: return null
        return when {
            a.startsWith("preset:") -> {
                val key = a.removePrefix("preset:")
                // Key must be lowercase letters, an underscore and one or two digits (e.g.
                // "fox_3"), so no slash, dot or query text reaches the asset path.
                if (!key.matches(Regex("^[a-z]+_\\d{1,2}$"))) null
                else AvatarModel.Url("$baseUrl/avatars/$key.png")
            }
            a.startsWith("data:image/") -> {
                // Without a "base64," marker this yields "", so a malformed data URI returns null.
                val b64 = a.substringAfter("base64,", "")
                // Base64.decode throws on bad input; runCatching turns that into null.
                if (b64.isEmpty()) null
                else runCatching { AvatarModel.Bytes(Base64.decode(b64, Base64.DEFAULT)) }.getOrNull()
            }
            else -> null
        }
    }
}
