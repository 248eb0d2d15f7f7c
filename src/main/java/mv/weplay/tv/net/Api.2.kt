package mv.weplay.tv.net

import mv.weplay.tv.data.Prefs
import org.json.JSONObject

class Api(private val prefs: Prefs) {

    /** Server-granted download for one title, optionally for a given [variant]
     *  (null for the default). Returns the granted download parsed from the response. */
    suspend fun startDownload(itemId: String, variant: String?): GrantedDownload  {
        // Only a null variant omits the query; a non-null variant, even an empty one, still adds
        // "?variant=".
        val v = if (variant == null) "" else "?variant=" + enc(variant)
        val res = call("POST", "/api/download/" + enc(itemId) + v)
        return GrantedDownload.from(JSONObject(res))
    }

    /** Renews the grant for an existing download. Same variant contract as [startDownload]. */
    suspend fun renewDownload(itemId: String, variant: String?): GrantedDownload  {
        val v = if (variant == null) "" else "?variant=" + enc(variant)
        val res = call("POST", "/api/download/" + enc(itemId) + "/renew" + v)
        return GrantedDownload.from(JSONObject(res))
    }

    /** Download summary from the server — see [DownloadsSummary]. */
    suspend fun downloadsSummary(): DownloadsSummary  =
        DownloadsSummary.from(getObject("/api/downloads/summary"))

    /** Step 1 of device-to-account linking: ask for a code to show on the TV. */
    suspend fun linkStart(): LinkStart {
        val res = call("POST", "/api/auth/link/start", JSONObject().put("installId", prefs.installId))
        val o = JSONObject(res)
        // Without expiresInSeconds in the reply, the code is taken to last 600 seconds.
        return LinkStart(o.getString("code"), o.getString("secret"), o.optLong("expiresInSeconds", 600))
    }

    /** Step 2: poll the link. Returns the signed-in [User] once approved, or `null`
     *  while still pending. A "reauth_needed" status surfaces the server's message;
     *  any other status is treated as an expired code. */
    suspend fun linkClaim(start: LinkStart): User? {
        val res = call("POST", "/api/auth/link/claim",
            JSONObject().put("code", start.code).put("secret", start.secret))
        val o = JSONObject(res)
        // optString yields "" when status is missing, so a reply without a status falls to the
        // else branch and reads as an expired code.
        return when (o.optString("status")) {
            "ok" -> User.from(o.getJSONObject("user"))
            "reauth_needed" -> throw ApiException(409, "link_reauth",
                o.optString("message").ifBlank {
                    "Open WePlay on your phone and sign in again there first — then try a fresh code."
                })
            "pending" -> null
            else -> throw ApiException(410, "link_expired", "This code has expired.")
        }
    }

    /** Approve a link code from this signed-in session. The code is trimmed and upper-cased. */
    suspend fun approveLink(code: String)  {
        // Normalised here, so " ab12cd " is sent as "AB12CD".
        call("POST", "/api/auth/link/approve", JSONObject().put("code", code.trim().uppercase()))
    }

    /** Register this install's push token. */
    suspend fun registerPush(token: String) {
        call("POST", "/api/push/register", JSONObject().put("token", token).put("platform", "phone"))
    }

    /** The newest published build for [app], or null when none is released or the lookup fails. */
    suspend fun latestRelease(app: String = "tv"): Release? = runCatching {
        // Any failure here, including a malformed response, becomes null through runCatching.
        val v = getObject("/api/tv/version?app=" + enc(app))
        val code = v.optLong("versionCode", 0)
        val url = v.optString("apkUrl").ifBlank { null }
        // Both parts are required, so versionCode 0, a missing versionCode or a blank apkUrl all
        // give null.
        if (code > 0 && url != null) Release(code, url) else null
    }.getOrNull()

    /** Create a profile on the account. */
    suspend fun createProfile(name: String, kind: String, color: String): Profile {
        val body = JSONObject().put("name", name).put("kind", kind).put("color", color)
        val o = JSONObject(call("POST", "/api/profiles", body))
        return profileFrom(o.getJSONObject("profile"))
    }

    /** The account's profiles; entries without an id are skipped. */
    suspend fun profiles(): List<Profile> {
        val r = getObject("/api/profiles").optJSONArray("profiles") ?: return emptyList()
        // Entries that aren't JSON objects are dropped; a missing array gives an empty list.
        return (0 until r.length()).mapNotNull { r.optJSONObject(it)?.let(::profileFrom) }
            .filter { it.id.isNotBlank() }
    }

    /**
     * Missing fields fall back to kind "adult", color "" and hasPin false; a blank avatar becomes
     * null.
     */
    private fun profileFrom(p: JSONObject) = Profile(
        id = p.optString("id"), name = p.optString("name"),
        kind = p.optString("kind", "adult"), color = p.optString("color", ""),
        hasPin = p.optBoolean("hasPin", false),
        avatar = p.optString("avatar").ifBlank { null },
    )

    /** Verify a profile's PIN server-side. */
    suspend fun verifyProfilePin(profileId: String, pin: String)  {
        call("POST", "/api/profiles/" + enc(profileId) + "/pin/verify", JSONObject().put("pin", pin))
    }

    /** End the profile session. Best-effort: failures are ignored. */
    suspend fun lockProfiles() {
        // Any error is swallowed, so callers always continue as if the lock succeeded.
        runCatching { call("POST", "/api/profiles/lock") }
    }

}
