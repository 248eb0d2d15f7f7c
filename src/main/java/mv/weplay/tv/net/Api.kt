package mv.weplay.tv.net

import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import mv.weplay.tv.data.Prefs
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Talks to the server's /api endpoints. */
class Api(
    private val prefs: Prefs,
    private val platform: String,
) {
    private var cachedToken: PlaybackToken? = null

    private val kidAccess = ConcurrentHashMap<String, Boolean>()

    /** The one HTTP client; its [SessionCookieJar] carries the broker session cookie. */
    internal val client: OkHttpClient = OkHttpClient.Builder().cookieJar(SessionCookieJar(prefs)).build()

    /** The broker's base URL, without a trailing slash. */
    val baseUrl: String get() = prefs.baseUrl.trim().trimEnd('/')

    /** The absolute broker URL of [path] ("/api/..."). */
    internal fun url(path: String): String = baseUrl + path

    /** A builder on the shared client, cookie jar included, for callers that set their own timeouts. */
    fun newCallClient(): OkHttpClient.Builder = client.newBuilder()

    /** GET [path] as a JSON object. */
    internal suspend fun getObject(path: String): JSONObject = JSONObject(call("GET", path))

    /** GET an Emby-shaped list (`{"Items":[...]}`) at [path]. */
    internal suspend fun getItems(path: String): List<Item> = Item.listFrom(getObject(path).optJSONArray("Items"))

    /** True when the active profile is a kid profile. */
    val kidProfile: Boolean get() = prefs.activeProfileKind == "kid"

    /** Whether a list under [parentId] must be kid-filtered: on a kid profile or in a kids library. */
    internal fun kidList(parentId: String?): Boolean = kidProfile || KidsScope.isKidsLibrary(parentId)

    /**
     * The [items] a kid may see ([KidRatings]). Episodes and seasons are judged by their series'
     * rating, fetched here; unless [ownRatingsFetched], the items' own ratings are fetched too.
     * A rating that can't be fetched rejects its items.
     */
    internal suspend fun kidSafe(userId: String, items: List<Item>, ownRatingsFetched: Boolean): List<Item> = coroutineScope {
        val ids = items.mapNotNull { KidRatings.ratingSourceId(it)?.takeIf { id -> id != it.id || !ownRatingsFetched } }.toSet()
        val ratings = ids.map { id -> id to async { runCatching { kidItem(userId, id).officialRating }.getOrNull() } }
        KidRatings.keep(items, ratings.associate { (id, r) -> id to r.await() })
    }

    /** A server-side pre-filter for kid lists: titles rated on their own must carry a rating. */
    private fun kidRatedParam(kid: Boolean, includeTypes: String): String =
        if (kid && includeTypes.split(',').none { it == "Episode" || it == "Season" }) "&HasOfficialRating=true" else ""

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
                val ancestors = async { ancestors(itemId, userId) }
                val item = async { kidItem(userId, itemId) }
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

    /** Continue-watching items; uses the server playstate when a local profile is active. */
    suspend fun resume(userId: String, parentId: String? = null): List<Item> {
        val all = resumeUnfiltered(userId, parentId)
        // Kid filtering runs after the server applies its limit of 16, so a filtered list can come
        // back shorter than 16.
        return if (kidList(parentId)) kidSafe(userId, all, true) else all
    }

    private suspend fun resumeUnfiltered(userId: String, parentId: String?): List<Item> {
        if (prefs.activeProfileId != null) {
            // The parentId filter is added only when a parent is given.
            val pq = if (parentId == null) "" else "&parentId=${enc(parentId)}"
            val fields = "PrimaryImageAspectRatio,ProductionYear,Overview," +
                "SeriesInfo,ParentBackdropImageTags,OfficialRating,ChildCount"
            return getItems("/api/playstate/resume?limit=16&fields=$fields$pq")
        }
        val path = "/api/emby/Users/${enc(userId)}/Items/Resume?Limit=16&Recursive=true" +
            "&MediaTypes=Video" +
            "&Fields=PrimaryImageAspectRatio,ProductionYear,Overview,SeriesInfo,ParentBackdropImageTags,OfficialRating,ChildCount" +
            "&EnableImageTypes=Primary,Backdrop,Thumb&ImageTypeLimit=1" + parentParam(parentId)
        // The server's resume list can include items with no saved position, so only items with
        // positionTicks above zero are kept.
        return getItems(path).filter { it.positionTicks > 0 }
    }

    /** Next episodes to watch; uses the server playstate when a local profile is active. */
    suspend fun nextUp(userId: String, parentId: String? = null): List<Item> {
        val all = nextUpUnfiltered(userId, parentId)
        return if (kidList(parentId)) kidSafe(userId, all, true) else all
    }

    private suspend fun nextUpUnfiltered(userId: String, parentId: String?): List<Item> {
        if (prefs.activeProfileId != null) {
            val pq = if (parentId == null) "" else "&parentId=${enc(parentId)}"
            val fields = "PrimaryImageAspectRatio,ProductionYear,Overview," +
                "SeriesInfo,ParentBackdropImageTags,OfficialRating,ChildCount"
            return getItems("/api/playstate/nextup?limit=16&fields=$fields$pq")
        }
        return getItems(
            "/api/emby/Shows/NextUp?UserId=${enc(userId)}&Limit=16" +
            "&Fields=PrimaryImageAspectRatio,ProductionYear,Overview,SeriesInfo," +
            "ParentBackdropImageTags,OfficialRating,ChildCount" +
            "&EnableImageTypes=Primary,Backdrop,Thumb&ImageTypeLimit=1" +
            parentParam(parentId))
    }

    /** Overlays the active profile's playstate (position, played) from the server onto the items. */
    private suspend fun dressed(items: List<Item>): List<Item> {
        // Skips the request when there is no profile or no items, so the ids parameter is never
        // empty.
        if (prefs.activeProfileId == null || items.isEmpty()) return items
        val ids = items.joinToString(",") { it.id }
        val rows = runCatching {
            getObject("/api/playstate/userdata?ids=${enc(ids)}").optJSONObject("items")
        }.getOrNull() ?: return items
        return items.map { item ->
            val row = rows.optJSONObject(item.id) ?: return@map item
            item.copy(
                positionTicks = row.optLong("PlaybackPositionTicks", item.positionTicks),
                played = row.optBoolean("Played", item.played),
                playedPercentage = row.optDouble("PlayedPercentage", item.playedPercentage),
            )
        }
    }

    /** Recently added items of the given types, newest first. */
    suspend fun recentlyAdded(
        userId: String,
        includeTypes: String = "Movie,Series",
        parentId: String? = null,
    ): List<Item> {
        val kid = kidList(parentId)
        val path = "/api/emby/Users/${enc(userId)}/Items?Recursive=true" +
            "&IncludeItemTypes=${enc(includeTypes)}&SortBy=DateCreated&SortOrder=Descending&Limit=20" +
            "&Fields=PrimaryImageAspectRatio,ProductionYear,Overview,SeriesInfo,ParentBackdropImageTags,OfficialRating,ChildCount" +
            "&ImageTypeLimit=1&EnableImageTypes=Primary,Backdrop" + parentParam(parentId) +
            kidRatedParam(kid, includeTypes)
        // The limit of 20 applies before kid filtering, so fewer than 20 items may be returned.
        return getItems(path).let { if (kid) kidSafe(userId, it, true) else it }
    }

    /** Home screen hero slides and rows from the catalog; empty when the request fails. */
    suspend fun catalogHome(): CatalogHome {
        val obj = runCatching { getObject("/api/catalog/home") }.getOrNull() ?: return CatalogHome(emptyList(), emptyList())
        val hero = obj.optJSONArray("hero")
        val kid = kidProfile
        // With a kid profile, hero slides whose item fails KidRatings.isKidSafe are dropped.
        val heroSlides = (0 until (hero?.length() ?: 0)).mapNotNull { hero?.optJSONObject(it)?.let(HeroSlide::from) }.filter { !kid || KidRatings.isKidSafe(it.item) }
        val rowsJson = obj.optJSONArray("rows")
        val rows = (0 until (rowsJson?.length() ?: 0)).mapNotNull { i ->
            val o = rowsJson?.optJSONObject(i) ?: return@mapNotNull null
            val rowItems = Item.listFrom(o.optJSONArray("items")).let { if (kid) KidRatings.keep(it) else it }
            // Rows left empty after filtering are omitted. A row without a key gets one from its
            // index, for example "row2".
            if (rowItems.isEmpty()) null else Row(o.optString("key", "row$i"), o.optString("title"), rowItems)
        }
        return CatalogHome(heroSlides, rows)
    }

    // Hero slide and announcement queries, genre and browse
    // listings, and the paged fetch used for kid-safe browsing.
    // ── Emby ──

    suspend fun embyHero(userId: String, parentId: String? = null): List<HeroSlide> {
        val kid = kidList(parentId)
        val url = "/api/emby/Users/${enc(userId)}/Items?Recursive=true" +
            "&IncludeItemTypes=Movie&SortBy=Random&MinCommunityRating=7&Limit=12" +
            "&Fields=Overview,ProductionYear,CommunityRating,OfficialRating" +
            "&EnableImageTypes=Backdrop,Logo,Primary&ImageTypeLimit=1" +
            parentParam(parentId) + kidRatedParam(kid, "Movie")
        var items = getItems(url)
        if (kid) items = kidSafe(userId, items, true)
        // Slides need a backdrop; up to 8 are kept from the 12 fetched.
        return items.filter { it.backdropTag != null }
            .take(8)
            .map { HeroSlide(item = it, title = it.name, overview = it.overview, year = it.year) }
    }

    /**
     * Any failure or a blank message gives null.
     */
    suspend fun announcement(): String? = runCatching {
        val o = getObject("/api/announcement")
        o.optJSONObject("announcement")?.optString("message")?.takeIf { it.isNotBlank() }
    }.getOrNull()

    suspend fun genre(userId: String, genre: String, parentId: String? = null): List<Item> {
        val kid = kidList(parentId)
        val url = "/api/emby/Users/${enc(userId)}/Items?Recursive=true" +
            "&IncludeItemTypes=Movie&Genres=${enc(genre)}" +
            "&SortBy=CommunityRating,SortName&SortOrder=Descending&Limit=24" +
            "&Fields=PrimaryImageAspectRatio,ProductionYear,Overview,SeriesInfo," +
            "ParentBackdropImageTags,OfficialRating,ChildCount&ImageTypeLimit=1&EnableImageTypes=Primary" +
            parentParam(parentId) + kidRatedParam(kid, "Movie")
        val items = getItems(url)
        return if (kid) kidSafe(userId, items, true) else items
    }

    suspend fun browse(
        userId: String,
        type: String,
        sortBy: String = "DateCreated",
        sortOrder: String = "Descending",
        genre: String? = null,
        years: String? = null,
        minRating: Double? = null,
        startIndex: Int = 0,
        parentId: String? = null,
    ): BrowsePage {
        val kid = kidList(parentId)
        val base = buildString {
            append("/api/emby/Users/").append(enc(userId))
            append("/Items?Recursive=true&IncludeItemTypes=").append(enc(type))
            append("&SortBy=").append(enc(sortBy)).append("&SortOrder=").append(enc(sortOrder))
            append("&Limit=200")
            append("&Fields=PrimaryImageAspectRatio,ProductionYear,Overview,SeriesInfo,ParentBackdropImageTags,OfficialRating,ChildCount&ImageTypeLimit=1&EnableImageTypes=Primary")
            if (genre != null) append("&Genres=").append(enc(genre))
            if (years != null) append("&Years=").append(enc(years))
            if (minRating != null) append("&MinCommunityRating=").append(minRating)
            if (parentId != null) append("&ParentId=").append(enc(parentId))
            append(kidRatedParam(kid, type))
        }
        if (kid) return kidBrowse(userId, base, startIndex)
        val obj = getObject("$base&StartIndex=$startIndex")
        val items = Item.listFrom(obj.optJSONArray("Items"))
        val total = obj.optInt("TotalRecordCount", -1)
        // With no record count, a full 200-item page gives Int.MAX_VALUE, so another page is
        // tried.
        return BrowsePage(items, if (total >= 0) total else if (items.size < 200) startIndex + items.size else Int.MAX_VALUE)
    }

    private val kidBrowseCursor = ConcurrentHashMap<String, Int>()

    private suspend fun kidBrowse(userId: String, base: String, startIndex: Int): BrowsePage {
        // Clearing everything past 1000 entries bounds memory; a lost entry only makes a page fall
        // back to startIndex.
        if (kidBrowseCursor.size > 1000) kidBrowseCursor.clear()
        val cursorKey = "$base|$startIndex"
        // Filtered and unfiltered offsets differ, so a later page resumes at the unfiltered offset
        // remembered for this startIndex. If none is remembered, the filtered index is used as the
        // unfiltered one.
        var raw = if (startIndex == 0) 0 else kidBrowseCursor[cursorKey] ?: startIndex
        val safe = ArrayList<Item>()
        var rawTotal = Int.MAX_VALUE
        var rounds = 0
        // The loop stops on the first round with any safe item, at the end of the listing, or
        // after 5 rounds (up to 1000 unfiltered items).
        while (true) {
            val obj = getObject("$base&StartIndex=$raw")
            val rawItems = Item.listFrom(obj.optJSONArray("Items"))
            val total = obj.optInt("TotalRecordCount", -1)
            raw += rawItems.size
            rawTotal = when {
                // An empty page means the listing ended here, even if a total was reported.
                rawItems.isEmpty() -> raw
                total >= 0 -> total
                rawItems.size < 200 -> raw
                else -> Int.MAX_VALUE
            }
            safe.addAll(kidSafe(userId, rawItems, true))
            rounds++
            if (safe.isNotEmpty() || raw >= rawTotal || rounds >= 5) break
        }
        // If the unfiltered listing is not used up, more safe items may follow, so the total is
        // kept above next to let paging continue.
        val unsafeHole = raw < rawTotal
        val next = startIndex + safe.size
        // Remember where the next filtered page starts in the unfiltered listing.
        kidBrowseCursor["$base|$next"] = raw
        return BrowsePage(safe, if (unsafeHole) maxOf(rawTotal, next + 1) else next)
    }

    /**
     * Any failure gives an empty list. Blank names and "Adult", in any case, are dropped.
     */
    suspend fun genres(userId: String, type: String, parentId: String?): List<String> = try {
        val json = getObject(
            "/api/emby/Genres?UserId=${enc(userId)}&Recursive=true&IncludeItemTypes=${enc(type)}" +
                "&SortBy=SortName&Limit=40${parentParam(parentId)}",
        )
        (json.optJSONArray("Items") ?: JSONArray()).let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("Name") }
                .filter { it.isNotBlank() && !it.equals("Adult", true) }
        }
    } catch (_: Throwable) { emptyList() }

    /**
     * Runs the Emby and Cloud search lanes in parallel and merges them into one deduped,
     * title-pruned list: Emby results first, Cloud-only titles appended.
     */
    suspend fun search(
        userId: String,
        term: String,
        includeTypes: String,
        parentId: String? = null,
    ): List<Item> = coroutineScope {
        val full = AppSettings.appMode(AppContext.ctx) == AppSettings.MODE_FULL
        // Encoded once and reused in all three Cloud URLs.
        val encodedTerm = enc(term)
        // Only the first listed type feeds searchTitles, so "Movie,Series" becomes "Movie".
        // topRated still gets the full list.
        val contentType = includeTypes.substringBefore(',')
        val q = async { searchTitles(term, contentType, parentId, userId) }
        val topRated = async { popular(userId, includeTypes, parentId) }
        // Cloud lanes only exist for the whole catalog. Category rows are Emby-only.
        val clQ = if (full && parentId == null) async {
            getItems("/api/cloud/catalog/search?q=$encodedTerm&mediaType=movie&limit=12")
                .filter { !it.embyCovered }
        } else null
        val clPop = if (full && parentId == null) async {
            getItems("/api/cloud/catalog/popular?mediaType=movie&limit=14")
                .filter { !it.embyCovered }
        } else null
        val clSeries = if (full && parentId == null) async {
            getItems("/api/cloud/catalog/search?q=$encodedTerm&mediaType=tv&limit=12")
                .filter { !it.embyCovered }
        } else null
        // This lane has no mediaType, and its embyCovered and title filters run only after await.
        val clTerms = if (full && parentId == null) async {
            getItems("/api/cloud/catalog/search?q=$encodedTerm&limit=4")
        } else null
        // Inside coroutineScope, a failing lane cancels its siblings and the whole search throws
        // instead of returning partial results.
        val movies = q.await()
        val top = topRated.await()
        val clMovies = clQ?.await() ?: emptyList()
        val clPopular = clPop?.await() ?: emptyList()
        val clSeriesItems = clSeries?.await() ?: emptyList()
        // Cloud-term matches that Emby didn't surface, for the query.
        val clByTerm = (clTerms?.await() ?: emptyList())
            .filter { !it.embyCovered }
            .filter { it.name.contains(term, ignoreCase = true) }
        // Emby results go in first, so when a Cloud item shares the same TMDB id (else id) and type, the
        // Emby copy is kept and the Cloud one is dropped.
        val have = HashSet<String>()
        val merged = mutableListOf<Item>()
        (movies + top).forEach { if (have.add((it.tmdbId ?: it.id) + "#" + it.type)) merged.add(it) }
        (clSeriesItems + clMovies + clPopular + clByTerm).forEach { if (have.add((it.tmdbId ?: it.id) + "#" + it.type)) merged.add(it) }
        val needle = term.trim()
        // A one-character term would match almost every title, so it skips pruning. Longer terms
        // also prune top-rated and popular entries whose titles lack the term.
        val pruned = if (needle.length <= 1) merged
        else merged.filter { it.name.contains(needle, ignoreCase = true) }
        // Never surface an item the signed-in kid profile can't watch.
        if (kidList(parentId)) kidSafe(userId, pruned, ownRatingsFetched = true) else pruned
    }

    suspend fun popular(userId: String, includeTypes: String, parentId: String? = null): List<Item> {
        val kid = kidList(parentId)
        val items = getItems(
            "/api/emby/Users/${enc(userId)}/Items?Recursive=true&IncludeItemTypes=${enc(includeTypes)}" +
                "&SortBy=CommunityRating,SortName&SortOrder=Descending&MinCommunityRating=6&Limit=24" +
                "&Fields=PrimaryImageAspectRatio,ProductionYear,Overview,SeriesInfo,ParentBackdropImageTags,OfficialRating,ChildCount" +
                "&ImageTypeLimit=1&EnableImageTypes=Primary" +
                parentParam(parentId) + kidRatedParam(kid, includeTypes),
        )
        // The request asks for OfficialRating in Fields, and it is passed with ownRatingsFetched =
        // true.
        return if (kid) kidSafe(userId, items, ownRatingsFetched = true) else items
    }

    suspend fun myList(): List<Item> {
        val json = getObject("/api/mylist")
        val items = Item.listFrom(json.optJSONArray("items"))
        return if (kidProfile) KidRatings.keep(items) else items
    }

    /**
     * Any failure gives an empty set, and blank ids are skipped.
     */
    suspend fun myListIds(): Set<String> = try {
        val arr = getObject("/api/mylist/ids").optJSONArray("ids") ?: JSONArray()
        buildSet {
            for (i in 0 until arr.length()) {
                arr.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
            }
        }
    } catch (_: Throwable) { emptySet() }

    suspend fun addToMyList(tmdbId: String, mediaType: String) {
        call("POST", "/api/mylist", JSONObject().put("tmdbId", tmdbId).put("mediaType", mediaType))
    }

    suspend fun removeFromMyList(tmdbId: String) {
        call("DELETE", "/api/mylist/${enc(tmdbId)}")
    }

    suspend fun setPlayed(userId: String, itemId: String, played: Boolean) {
        call(if (played) "POST" else "DELETE", "/api/emby/Users/${enc(userId)}/PlayedItems/${enc(itemId)}")
    }

    /**
     * Any failure gives an empty list, and non-object cast entries are skipped.
     */
    suspend fun credits(mediaType: String, tmdbId: String): List<CastMember> = try {
        val json = getObject("/api/catalog/credits?mediaType=${enc(mediaType)}&tmdbId=${enc(tmdbId)}")
        (json.optJSONArray("cast") ?: JSONArray()).let { arr ->
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { CastMember.from(it) } }
        }
    } catch (_: Throwable) { emptyList() }

    /** An actor's page: header info plus the titles they appear in. */
    suspend fun person(personId: Int): PersonPage {
        val json = getObject("/api/catalog/person/$personId")
        // getJSONObject throws if "person" is missing, and person() has no catch, so callers see
        // the failure.
        val person = json.getJSONObject("person")
        val name = person.optString("name")
        val profileUrl = person.optString("profileUrl").takeIf { it.isNotBlank() }
        val knownFor = person.optString("knownFor").takeIf { it.isNotBlank() }
        val biography = person.optString("biography").takeIf { it.isNotBlank() }
        val items = Item.listFrom(json.optJSONArray("items"))
        return PersonPage(name, profileUrl, knownFor, biography, if (kidProfile) KidRatings.keep(items) else items)
    }

    // Catalog discovery, people search, posters,
    // related titles, single item, season and episode lookups, and next-episode lookup.
    /** Discovery data; any failure yields empty lists. */
    suspend fun discover(): Discover {
        return try {
            val body = getObject("/api/catalog/discover")
            Discover(
                trendingTitles = body.optJSONArray("trendingTitles")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }
                } ?: emptyList(),
                popularPeople = body.optJSONArray("popularPeople")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(DiscoverPerson::from) }
                } ?: emptyList(),
                trending = Item.listFrom(body.optJSONArray("trending"))
            )
        } catch (_: Throwable) {
            Discover(emptyList(), emptyList(), emptyList())
        }
    }

    /** People matching the query; failure → []. */
    suspend fun searchPeople(query: String): List<DiscoverPerson> {
        return try {
            // The query is encoded so characters such as & or spaces cannot break the query
            // string.
            val data = getObject("/api/catalog/search/people?q=" + enc(query))
            // A response without a "people" array is treated like a failure and gives an empty
            // list.
            val arr = data.optJSONArray("people") ?: return emptyList()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(DiscoverPerson::from) }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /** Poster entries from the catalog, blank ones dropped; failure → []. */
    suspend fun posters(): List<String> {
        return try {
            val data = getObject("/api/catalog/posters")
            // A missing "posters" array gives an empty list, not an error.
            val arr = data.optJSONArray("posters") ?: return emptyList()
            (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /** Related movies/shows for (mediaType, tmdbId). Failure → []. */
    suspend fun related(mediaType: String, tmdbId: String): List<Item> {
        // The Kid Mode filter runs after the try, so it applies to both the server list and the
        // empty fallback.
        val items = try {
            val raw = getObject(
                "/api/catalog/related?mediaType=${enc(mediaType)}&tmdbId=${enc(tmdbId)}"
            ).optJSONArray("items")
            Item.listFrom(raw)
        } catch (_: Throwable) {
            emptyList()
        }
        // Kid Mode also filters the server response client-side.
        return if (kidProfile) KidRatings.keep(items) else items
    }

    /** One movie/episode item by id (fresh state for resume/playback). */
    suspend fun item(userId: String, itemId: String): Item {
        // Kid Mode direct-id defense.
        requireKidAllowed(userId, itemId)
        return itemUnchecked(userId, itemId)
    }

    /**
     * Does no Kid Mode check itself, so callers must run requireKidAllowed first, as item() does.
     */
    private suspend fun itemUnchecked(userId: String, itemId: String): Item {
        val body = getObject(
            "/api/emby/Users/" + enc(userId) + "/Items/" + enc(itemId) +
                "?Fields=Overview,Genres,ProviderIds"
        )
        // The single item is wrapped in a list so it goes through the same dressing as list
        // results, and first() takes it back out.
        return dressed(listOf(Item.from(body))).first()
    }

    suspend fun seasons(userId: String, seriesId: String): List<Item> =
        getItems(
            "/api/emby/Shows/" + enc(seriesId) + "/Seasons?UserId=" + enc(userId) +
                "&Fields=PrimaryImageAspectRatio"
        )

    suspend fun episodes(userId: String, seriesId: String, seasonId: String? = null): List<Item> {
        // Without a seasonId the SeasonId parameter is left out entirely, so the request is not
        // narrowed to one season.
        val seasonPart = if (seasonId != null) "&SeasonId=" + enc(seasonId) else ""
        val path =
            "/api/emby/Shows/" + enc(seriesId) + "/Episodes?UserId=" + enc(userId) +
                "&Fields=Overview,RunTimeTicks,PrimaryImageAspectRatio&ImageTypeLimit=1&EnableImageTypes=Primary" +
                seasonPart
        return dressed(getItems(path))
    }

    /**
     * The episode after the given one in the series episode list returned for
     * AdjacentTo, or null if there is none.
     */
    suspend fun nextEpisode(userId: String, seriesId: String, episodeId: String): Item? {
        val all = getItems(
            "/api/emby/Shows/" + enc(seriesId) + "/Episodes?UserId=" + enc(userId) +
                "&AdjacentTo=" + enc(episodeId) +
                "&Fields=Overview,RunTimeTicks&ImageTypeLimit=1&EnableImageTypes=Primary"
        )
        // The next episode is the entry right after the current one.
        val currentIndex = all.indexOfFirst { it.id == episodeId }
        // Null when the episode is missing from the list or is the last entry. For example, with 3
        // entries and the current one at index 2, index 3 is past the end, so the result is null.
        if (currentIndex >= 0 && currentIndex + 1 < all.size) return all[currentIndex + 1]
        return null
    }

    suspend fun chapters(userId: String, itemId: String): List<Chapter> = try {
        val item = getObject("/api/emby/Users/${enc(userId)}/Items/${enc(itemId)}?Fields=Chapters")
        val array = item.optJSONArray("Chapters") ?: return emptyList()
        buildList {
            for (i in 0 until array.length()) {
                // Entries that aren't objects are skipped.
                val chapter = array.optJSONObject(i) ?: continue
                // A missing start falls back to 0 and a missing name to an empty string.
                add(Chapter(chapter.optLong("StartPositionTicks"), chapter.optString("Name")))
            }
        }
    } catch (_: Throwable) {
        // Any failure yields no chapters, not an error.
        emptyList()
    }

    /**
     * Resolves a playback source for an item:
     *  1. POST PlaybackInfo with the device's DeviceProfile and, when given, a MaxStreamingBitrate.
     *  2. Direct play/stream when no subtitle stream is requested and the server allows it;
     *     otherwise the server's `TranscodingUrl` with English subtitle tracks added (see HlsSubtitles).
     */
    suspend fun resolvePlayback(
        userId: String,
        itemId: String,
        startTicks: Long,
        deviceProfile: JSONObject,
        token: PlaybackToken,
        maxStreamingBitrate: Int? = null,
        audioStreamIndex: Int? = null,
        mediaSourceId: String? = null,
        subtitleStreamIndex: Int? = null,
        allowAudioStreamCopy: Boolean = true
    ): PlaybackSource {
        // Check that the user may play this item before POSTing PlaybackInfo.
        requireKidAllowed(userId, itemId)

        val body = JSONObject()
            .put("DeviceProfile", deviceProfile)
            .put("StartTimeTicks", startTicks)
            .put("AutoOpenLiveStream", true)
            .put("IsPlayback", true)
        // Absent options are left out of the body rather than sent as null.
        if (maxStreamingBitrate != null) body.put("MaxStreamingBitrate", maxStreamingBitrate)
        if (!allowAudioStreamCopy) body.put("AllowAudioStreamCopy", false)
        val query = buildString {
            append("UserId=").append(enc(userId))
            if (mediaSourceId != null) append("&MediaSourceId=").append(enc(mediaSourceId))
            if (audioStreamIndex != null) append("&AudioStreamIndex=").append(audioStreamIndex)
            if (subtitleStreamIndex != null) append("&SubtitleStreamIndex=").append(subtitleStreamIndex)
            // AllowAudioStreamCopy=false is sent in the query as well as in the body.
            if (!allowAudioStreamCopy) append("&AllowAudioStreamCopy=false")
        }
        val json = JSONObject(call("POST", "/api/emby/Items/${enc(itemId)}/PlaybackInfo?$query", body))
        val playSessionId = json.optString("PlaySessionId")
        val sources = json.optJSONArray("MediaSources") ?: JSONArray()
        val list = buildList { for (i in 0 until sources.length()) sources.optJSONObject(i)?.let { add(it) } }
        // The requested version is matched by Id only when mediaSourceId is given; otherwise, or
        // when nothing matches, the first source is used, and an empty list fails with no_media.
        val source = list.firstOrNull { mediaSourceId != null && it.optString("Id") == mediaSourceId }
            ?: list.firstOrNull()
            ?: throw ApiException(0, "no_media", "This title has no playable version on the server.")
        val sid = source.optString("Id")
        val runTimeTicks = source.optLong("RunTimeTicks", 0L)
        // Subtitle and audio tracks from the version's MediaStreams.
        val streams = source.optJSONArray("MediaStreams")
        val subtitles = parseSubtitles(streams)
        val audio = parseAudio(streams)
        // A missing or negative index means there is no default audio track.
        val defaultAudioStreamIndex = source.optInt("DefaultAudioStreamIndex", -1).takeIf { it >= 0 }
        // Blank URLs count as absent.
        val transcodingUrl = source.optString("TranscodingUrl").takeIf { it.isNotBlank() }
        val directStreamUrl = source.optString("DirectStreamUrl").takeIf { it.isNotBlank() }
        val directPlay = source.optBoolean("SupportsDirectPlay", false)
        val canDirect = directPlay || source.optBoolean("SupportsDirectStream", false)

        // Direct play/stream when no subtitle stream is requested; falls back to the
        // static stream URL when the server gives no DirectStreamUrl.
        if (subtitleStreamIndex == null && canDirect) {
            // A relative DirectStreamUrl is resolved against the server URL; the static fallback
            // authenticates with api_key in the query.
            val url = directStreamUrl?.let { absolute(it, token.serverUrl) }
                ?: "${token.serverUrl}/emby/Videos/${enc(itemId)}/stream?Static=true&MediaSourceId=${enc(sid)}&PlaySessionId=${enc(playSessionId)}&api_key=${enc(token.token)}"
            return PlaybackSource(
                url,
                playSessionId,
                sid,
                runTimeTicks,
                0L,
                if (directPlay) "DirectPlay" else "DirectStream",
                subtitles,
                audio,
                defaultAudioStreamIndex
            )
        }

        // This is reached when a subtitle stream is requested or the source allows neither direct
        // play nor direct stream.
        val transcodeUrl = transcodingUrl
            ?: throw ApiException(0, "no_stream", "The server couldn’t prepare this title for playback.")
        // Adds English subtitle tracks to the transcode playlist.
        val (playlistUrl, captionTracks) = HlsSubtitles.withEnglishTracks(
            absolute(transcodeUrl, token.serverUrl),
            subtitles
        )
        // Unlike direct play, which passes 0L, this passes startTicks because the transcode is
        // requested from StartTimeTicks.
        return PlaybackSource(
            playlistUrl, playSessionId, sid, runTimeTicks, startTicks, "Transcode",
            subtitles, audio,
            defaultAudioIndex = defaultAudioStreamIndex,
            hlsSubtitleIndexes = captionTracks
        )
    }

    /** Fetches a text resource (such as a playlist) by URL. Best-effort: null when the
     *  request fails or the response isn't successful. */
    suspend fun fetchStreamText(url: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            // use closes the response on every path.
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        }.getOrNull()
    }

    /** A subtitle stream of a media source as WebVTT. */
    suspend fun fetchSubtitleVtt(
        token: PlaybackToken,
        itemId: String,
        mediaSourceId: String,
        subtitleIndex: Int,
        language: String? = null,
        forced: Boolean = false
    ): String = withContext(Dispatchers.IO) {
        val url = "${token.serverUrl}/emby/Videos/${enc(itemId)}/${enc(mediaSourceId)}/Subtitles/$subtitleIndex/Stream.vtt"
        client.newCall(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer ${token.token}")
                .build()
        ).execute().use { response ->
            if (!response.isSuccessful) throw ApiException(response.code, "subtitle_failed", "Subtitles unavailable.")
            // A missing body becomes an empty string.
            response.body?.string().orEmpty()
        }
    }

    /**
     * Fallback artwork for an item from the catalog art endpoint (GET /api/catalog/art/<id>).
     * Null when there is no art or the request fails.
     */
    suspend fun fallbackArt(itemId: String): FallbackArt? = try {
        getObject("/api/catalog/art/${enc(itemId)}").optJSONObject("art")?.let { art ->
            fun str(key: String) = if (art.isNull(key)) null else art.optString(key).ifBlank { null }
            FallbackArt(str("poster"), str("backdrop"), str("logo"), str("still"))
        }
    } catch (_: Throwable) {
        // Any failure counts as no art.
        null
    }

    /**
     * Episode/version metadata via the server's emby passthrough, including the
     * episode's parent series id. Throws on failure.
     */
    suspend fun mediaInfo(userId: String, itemId: String): MediaInfo {
        val body = getObject("/api/emby/Users/${enc(userId)}/Items/${enc(itemId)}?Fields=MediaSources,MediaStreams")
        return parseMediaInfo(body)
    }

    /** Effective scope key: "<profileId>:<scopeId>" ("account" as the profile segment if none). */
    private fun prefKey(scopeId: String): String = "${prefs.activeProfileId ?: "account"}:$scopeId"

    /** Saved track pref for a scope, or null. Cached so repeat lookups make no call. */
    suspend fun trackPref(scopeId: String): TrackPref? {
        // Track prefs are profile-scoped; with no active profile there's nothing to look up.
        if (prefs.activeProfileId == null) return null
        // The key includes the active profile, so each profile keeps its own cached pref for the
        // same scope.
        val key = prefKey(scopeId)
        // A cached entry returns even when its value is null, so a scope the server reported as
        // having no pref makes no further call.
        TrackPrefCache.get(key).let { if (it.second) return it.first }
        return try {
            val d = getObject("/api/playstate/tracks/${enc(scopeId)}")
            val pref = parseTrackPref(d.optJSONObject("pref"))
            TrackPrefCache.put(key, pref)
            pref
        } catch (_: Throwable) {
            null   // failure — don't cache a null, retry next time
        }
    }

    /** Save tracks + version tier for a scope. */
    suspend fun saveTrackPref(
        scopeId: String,
        audioLang: String? = null,
        subOff: Boolean = false,
        subLang: String? = null,
        subForced: Boolean = false,
        versionHeight: Int? = null,
    ) {
        if (prefs.activeProfileId == null) return   // track prefs are profile-scoped
        val body = JSONObject()
        // Seed from what we know so a partial (audio-only) save keeps the saved version.
        val keep = TrackPrefCache.get(prefKey(scopeId)).first ?: TrackPref()
        // Fields not passed in this call keep their cached values, so the cache stays a full pref
        // after a partial save.
        var cache = keep
        if (audioLang != null) { body.put("audioLang", audioLang.lowercase()); cache = cache.copy(audioLang = audioLang.lowercase()) }
        // Turning subtitles off wins over any subLang passed in the same call, and it clears the
        // cached language and forced flag.
        if (subOff) { body.put("subMode", "off"); cache = cache.copy(subMode = "off", subLang = null, subForced = false) }
        else if (subLang != null) {
            body.put("subMode", "on").put("subLang", subLang.lowercase()).put("subForced", subForced)
            cache = cache.copy(subMode = "on", subLang = subLang.lowercase(), subForced = subForced)
        }
        // Zero or negative heights are not saved; 1080 is stored as the hint "1080".
        if (versionHeight != null && versionHeight > 0) {
            val hint = versionHeight.toString()
            body.put("versionHint", hint)
            cache = cache.copy(versionHint = hint)
        }
        // When no field was given, neither the cache nor the server is touched.
        if (body.length() == 0) return
        // The cache is written before the PUT, so a later planPlayback sees the new choice even if
        // the write fails.
        TrackPrefCache.put(prefKey(scopeId), cache)
        // Best effort — the cache already reflects it; a failed write is ignored.
        runCatching {
            call("PUT", "/api/playstate/tracks/${enc(scopeId)}", body)
        }
    }

    /**
     * Resolve the full track plan for an item: episode metadata + saved series
     * pref, merged with an explicit per-title choice. Returns null on any
     * server/network failure or a 2.5 s timeout. `seriesId` on the plan is the
     * resolved series (mediaInfo-derived, or the item id itself).
     */
    suspend fun planPlayback(userId: String, itemId: String, canShow4k: Boolean): TrackPlan? =
        withTimeoutOrNull(2500) {
            runCatching {
                val info = mediaInfo(userId, itemId)
                // With no parent series, the item's own id becomes the pref scope, so prefs are
                // kept per title.
                val seriesId = info.seriesId ?: itemId
                // trackPref turns its own failures into null, so a failed pref lookup plans
                // without a pref instead of failing the plan.
                val pref = trackPref(seriesId)
                planTracks(
                    itemId = itemId,
                    versions = info.versions,
                    pref = pref,
                    explicit = PlayChoices.get(itemId),
                    canShow4k = canShow4k,
                ).copy(scopeId = seriesId)
            }.getOrNull()
        }

    /** Saved subtitle for the item, resolved on the IO dispatcher. */
    suspend fun savedSubtitle(token: PlaybackToken, itemId: String, language: String = "en"): SavedSubtitle? =
        savedSubtitle(token.serverUrl, itemId, language)

    suspend fun savedSubtitle(serverUrl: String, itemId: String, language: String = "en"): SavedSubtitle? =
        withContext(Dispatchers.IO) { loadSavedSubtitle(serverUrl, itemId, language) }

    /** Online subtitle rows for the item, loaded on the IO dispatcher. */
    suspend fun listOnlineSubtitles(token: PlaybackToken, itemId: String, language: String = "en"): OnlineSubtitleList? =
        withContext(Dispatchers.IO) { loadOnlineSubtitles(token, itemId, language) }

    /** Downloads the picked subtitle row's content and returns its text. */
    suspend fun fetchPickedSubtitle(
        token: PlaybackToken, itemId: String, pickId: String, language: String = "en"
    ): String? = withContext(Dispatchers.IO) { loadPickedSubtitle(token, itemId, language, pickId) }

    /** Whether the server holds a previous save for this item; false on any failure. */
    suspend fun hasPreviousSave(token: PlaybackToken, itemId: String): Boolean {
        // Only the host is used in the path, so servers on the same host with different ports
        // share saves.
        val host = token.serverUrl.toHttpUrlOrNull()?.host ?: return false
        // A dead server/transport must not escape to the caller.
        return runCatching {
            val d = getObject("/api/subs/${enc(host)}/${enc(itemId)}/sync/previous?lang=en")
            d.optBoolean("exists")
        }.getOrDefault(false)
    }

    /** "Use previous save" — asks the server to restore the item's previous save. */
    suspend fun restorePreviousSave(token: PlaybackToken, itemId: String) {
        // Unlike hasPreviousSave, an unparseable server URL here throws with code 0.
        val host = token.serverUrl.toHttpUrlOrNull()?.host
            ?: throw ApiException(0, "bad_server", "Couldn’t tell which server this is playing from.")
        call(
            "POST", "/api/subs/${enc(host)}/${enc(itemId)}/sync/restore",
            JSONObject().put("language", "en"),
        )
    }

    /** Subtitle text stored on the server for the item, loaded on the IO dispatcher. */
    suspend fun fetchStoredSubtitle(token: PlaybackToken, itemId: String, language: String = "en"): String? =
        withContext(Dispatchers.IO) { loadStoredSubtitle(token, itemId, language) }

    /** Whether the signed-in account is an admin; false on any failure. */
    suspend fun isAdmin(): Boolean =
        try {
            // A missing or non-boolean "admin" field also reads as false.
            getObject("/api/admin/me").optBoolean("admin")
        } catch (_: Throwable) {
            false
        }

    /**
     * Save a subtitle sync offset for an item through the host-scoped subtitle route.
     * `pickId`, when given, names the picked subtitle; otherwise the track is named by its
     * media source and subtitle index.
     */
    suspend fun saveSubtitleSync(
        token: PlaybackToken,
        itemId: String,
        mediaSourceId: String,
        subtitleIndex: Int?,
        language: String,
        forced: Boolean,
        offsetMs: Int,
        pickId: String? = null,
    ) {
        // Only the host is used, so the route does not change with the server's scheme, port or
        // path. Status 0 marks a failure that happened before any HTTP request.
        val host = token.serverUrl.toHttpUrlOrNull()?.host ?: throw ApiException(0, "bad_server", "Couldn’t tell which server this is playing from.")
        val body =
            JSONObject()
                .put("language", language)
                .put("kind", if (forced) "forced" else "full")
                .put("offsetMs", offsetMs)
        // pickId takes precedence over the index. If both are null, only language, kind and
        // offsetMs are sent.
        if (pickId != null) {
            body.put("pickId", pickId)
        } else if (subtitleIndex != null) {
            // No pick: identify the track by media source and subtitle index.
            body.put("mediaSourceId", mediaSourceId).put("subtitleIndex", subtitleIndex)
        }
        // The host and item id are encoded so that they stay single path segments.
        call("POST", "/api/subs/${enc(host)}/${enc(itemId)}/sync", body)
    }

    /** Post a playback report to the server's emby route at [path]. Best-effort: any failure is ignored. */
    suspend fun report(
        path: String,
        body: JSONObject,
    ) {
        try {
            call("POST", "/api/emby/$path", body)
        } catch (_: Throwable) {
            // Reporting is best-effort.
        }
    }

    /** Stop the server-side encoding for this device and play session; best-effort. */
    suspend fun stopEncoding(
        deviceId: String,
        playSessionId: String,
    ) {
        try {
            // Both ids go into the query string and are encoded, so separators such as '&' in them
            // cannot add parameters.
            call(
                "DELETE",
                "/api/emby/Videos/ActiveEncodings?DeviceId=${enc(deviceId)}&PlaySessionId=${enc(playSessionId)}",
                null,
            )
        } catch (_: Throwable) {
            // Best-effort.
        }
    }

    companion object {
        /** Content type of JSON request bodies. */
        val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /** Plain-text subtitle codecs. */
        val TEXT_SUB_CODECS = setOf("srt", "subrip", "vtt", "webvtt", "ass", "ssa", "mov_text", "text", "sub")

        /** Bitmap/image subtitle codecs; tracks with these are surfaced as image-based. */
        val IMAGE_SUB_CODECS = setOf("dvdsub", "dvd_subtitle", "vobsub", "pgs", "pgssub", "hdmv_pgs_subtitle", "dvbsub", "dvb_subtitle", "xsub")

        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        /** The `&ParentId=` query fragment for a folder id, or an empty string when there is none. */
        internal fun parentParam(parentId: String?): String = if (parentId == null) "" else "&ParentId=${enc(parentId)}"

        /**
         * Subtitle tracks for an item's subtitle picker. Labels come from the shared [subtitleLabels]
         * when available, else from the stream's own title or language. Text and bitmap codecs are kept;
         * tracks that are only bitmap are marked image-based; other codecs are skipped.
         */
        fun parseSubtitles(streams: JSONArray?): List<SubtitleTrackInfo> {
            val s = streams ?: return emptyList()
            val kept = parseStreams(s).filter { it.type == "Subtitle" }
            // Labels are keyed by stream Index; if two streams share an Index, toMap keeps the
            // later label.
            val labels = kept.map { it.index }.zip(subtitleLabels(kept)).toMap()
            return buildList {
                for (i in 0 until s.length()) {
                    val stream = s.optJSONObject(i) ?: continue
                    if (stream.optString("Type") != ST_SUBTITLE) continue
                    val codec = stream.optText("Codec").orEmpty().lowercase()
                    // Trust the server's IsTextSubtitleStream flag; fall back to the codec table.
                    val isText = stream.optBoolean("IsTextSubtitleStream", false) || codec in TEXT_SUB_CODECS
                    // A codec listed as image counts as image-based only when the server flag does
                    // not also mark it as text.
                    val isImage = codec in IMAGE_SUB_CODECS
                    // Streams that are neither text nor image are dropped here even if a shared
                    // label exists for their index.
                    if (!isText && !isImage) continue
                    add(
                        SubtitleTrackInfo(
                            index = stream.optInt("Index"),
                            label =
                                labels[stream.optInt("Index")]
                                    ?: stream.optText("DisplayTitle")
                                    ?: stream.optText("DisplayLanguage")
                                    ?: stream.optText("Language")
                                    ?: "Track ${stream.optInt("Index")}",
                            language = stream.optText("Language"),
                            forced = stream.optBoolean("IsForced", false),
                            burnIn = isImage && !isText,
                            isDefault = stream.optBoolean("IsDefault", false),
                            codec = codec.takeIf { it.isNotBlank() },
                        ),
                    )
                }
            }
        }

        /**
         * Audio tracks for the audio picker. Labels come from the shared [audioLabels] for the options
         * kept by [audioOptions], else the server's DisplayTitle, else a Language/Codec/Channels summary.
         */
        fun parseAudio(streams: JSONArray?): List<AudioTrackInfo> {
            val s = streams ?: return emptyList()
            // Streams that audioOptions leaves out get no shared label and fall back to
            // DisplayTitle or the summary below.
            val kept = audioOptions(parseStreams(s))
            val labels = kept.map { it.index }.zip(audioLabels(kept)).toMap()
            return buildList {
                for (i in 0 until s.length()) {
                    val stream = s.optJSONObject(i) ?: continue
                    if (stream.optString("Type") != ST_AUDIO) continue
                    // optInt gives 0 when Channels is missing, so the "ch" part is left out. For
                    // example, Language "eng", Codec "ac3" and Channels 6 give "eng AC3 6ch".
                    val channels = stream.optInt("Channels")
                    add(
                        AudioTrackInfo(
                            index = stream.optInt("Index"),
                            label =
                                labels[stream.optInt("Index")]
                                    ?: stream.optText("DisplayTitle")
                                    ?: listOfNotNull(
                                        stream.optText("DisplayLanguage") ?: stream.optText("Language"),
                                        stream.optText("Codec")?.uppercase(),
                                        if (channels > 0) "${channels}ch" else null,
                                    ).joinToString(" ")
                                        .takeIf { it.isNotBlank() }
                                    ?: "Audio ${stream.optInt("Index")}",
                            language = stream.optText("Language"),
                            isDefault = stream.optBoolean("IsDefault", false),
                        ),
                    )
                }
            }
        }

        private const val ST_AUDIO = "Audio"
        private const val ST_SUBTITLE = "Subtitle"

        /** Map a bare HTTP status to a friendly message. */
        fun fallback(status: Int): String =
            when {
                // For example, fallback(418) gives "Something went wrong (418)."
                status == 404 -> "That address doesn’t look like a WePlay server."
                status in 500..599 -> "WePlay isn’t answering right now. Please try again."
                else -> "Something went wrong ($status)."
            }

        /**
         * Anchor a server path (e.g. "/emby/Videos/...") to the server origin. An absolute URL is reduced
         * to its path and query; the /emby prefix is ensured, then the origin is prepended.
         */
        fun absolute(
            raw: String,
            serverUrl: String,
        ): String {
            var path = raw
            if (raw.startsWith("http://") || raw.startsWith("https://")) {
                // An absolute URL that OkHttp cannot parse is returned unchanged, without the
                // server origin or the /emby prefix.
                val parsed = raw.toHttpUrlOrNull() ?: return raw
                val query = parsed.encodedQuery?.let { "?$it" } ?: ""
                path = "${parsed.encodedPath}$query"
            }
            // A relative "Videos/1" becomes "/Videos/1" and then "/emby/Videos/1"; a path already
            // under "/emby/" is left as is.
            if (!path.startsWith("/emby/")) {
                if (!path.startsWith("/")) path = "/$path"
                path = "/emby$path"
            }
            // Avoid a "//emby/..." double slash: strip the trailing separator off the origin.
            return serverUrl.trimEnd('/') + path
        }
    }
}
