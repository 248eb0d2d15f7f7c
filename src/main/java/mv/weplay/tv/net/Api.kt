package mv.weplay.tv.net

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import mv.weplay.tv.data.Prefs
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class Api(
    private val prefs: Prefs,
    private val platform: String,
) {
    private var cachedToken: PlaybackToken? = null

    private val kidAccess = ConcurrentHashMap<String, Boolean>()

    /**
     * Returns true if [itemId] may be shown/played on a kids (restricted) profile for [userId].
     * An item is allowed only when one of its ancestors is a kids library according to
     * [KidsScope] and the item itself passes [kidSafe]. Answers are memoised per (user, item)
     * for the process lifetime; a lookup that fails denies without being memoised.
     */
    suspend fun kidAllowed(userId: String, itemId: String): Boolean {
        val key = "$userId|$itemId"
        kidAccess[key]?.let { return it }
        val allowed = runCatching {
            coroutineScope {
                // Both requests run at once. Inside coroutineScope, a failure in one cancels the
                // other and is caught by the runCatching above.
                val ancestors = async { fetchAncestors(itemId, userId) }
                val item = async { fetchItem(userId, itemId) }
                val anList = ancestors.await()
                var inKids = false
                for (i in 0 until anList.length()) {
                    if (KidsScope.isKidsLibrary(anList.optJSONObject(i)?.optString("Id"))) {
                        inKids = true
                        break
                    }
                }
                // Because of the short-circuit, the item result is only awaited when an ancestor
                // is a kids library.
                inKids && kidSafe(userId, listOf(item.await()), ownRatingsFetched = true).isNotEmpty()
            }
        }.getOrNull() ?: return false
        kidAccess[key] = allowed
        return allowed
    }

    /** Throws a 403 [ApiException] when a kids profile may not access [itemId]. */
    private suspend fun requireKidAllowed(userId: String, itemId: String) {
        if (!kidProfile) return
        if (!kidAllowed(userId, itemId)) {
            throw ApiException(403, "not_for_kids", "This title isn\u2019t available on this profile.")
        }
    }

    suspend fun signIn(username: String, password: String): User {
        val body = JSONObject().put("username", username).put("password", password)
            .put("installId", prefs.installId).put("platform", platform)
        val raw = call("POST", "/api/auth/login", body)
        return User.from(JSONObject(raw).getJSONObject("user"))
    }

    suspend fun me(): User? {
        // Any request or parse failure is reported as signed out (null), not thrown.
        val env = runCatching { getObject("/api/auth/me") }.getOrNull() ?: return null
        if (!env.optBoolean("authenticated")) return null
        return env.optJSONObject("user")?.let { User.from(it) }
    }

    suspend fun signOut() {
        // A failed logout request is ignored, and the local cookie and token are still cleared.
        runCatching { call("POST", "/api/auth/logout") }
        prefs.sessionCookie = null
        cachedToken = null
    }

    @Throws(JSONException::class)
    suspend fun playbackToken(): PlaybackToken {
        // The token is reused until signOut clears it.
        cachedToken?.let { return it }
        val env = getObject("/api/auth/playback-token")
        val tok = PlaybackToken(env.getString("token"), env.getString("serverUrl").trimEnd('/'))
        cachedToken = tok
        return tok
    }

    /**
     * Any failure gives an empty list. Entries that are not objects are skipped.
     */
    suspend fun downloadOptions(itemId: String): List<DownloadOption> = runCatching {
        val env = getObject("/api/download/${enc(itemId)}/options")
        val arr = env.optJSONArray("options") ?: return emptyList()
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> DownloadOption.from(o) } }
    }.getOrDefault(emptyList())

}
