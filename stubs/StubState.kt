// Stand-in for the WePlay server and its media host: the in-memory state (accounts, sessions,
// profiles, library, user data, my list, track prefs, link codes, download grants, saved
// subtitles, recorded reports), seeded from stubs/seed.json, and the Emby JSON shape of items.
package mv.weplay.stub

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate
import java.util.UUID

class Account(
    val username: String, val password: String, val embyUserId: String, val deviceId: String,
    var active: Boolean, var admin: Boolean, var disabledMessage: String,
)

class ProfileRec(
    val account: String, val id: String, var name: String, var kind: String, var color: String,
    var pin: String?, var avatar: String?,
) {
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("kind", kind).put("color", color)
        .put("hasPin", pin != null).put("avatar", avatar ?: JSONObject.NULL)
}

/** A browser/app session behind one `weplay_session` cookie. */
class Session(val id: String, val account: String, var profileId: String? = null)

class Audio(val lang: String, val codec: String, val channels: Int)
class Sub(val lang: String, val codec: String, val forced: Boolean)
class Source(val id: String, val name: String, val codec: String, val height: Int, val bitrate: Int, val range: String)

class ItemRec(
    val id: String, val name: String, val type: String, val parentId: String, val genres: List<String>,
    val year: Int?, val rating: Double?, val officialRating: String?, val dateCreated: String,
    val tmdb: String?, val overview: String, val runTimeTicks: Long,
    val seriesId: String? = null, val seasonId: String? = null, val index: Int? = null, val parentIndex: Int? = null,
    val sources: List<Source> = emptyList(), val audio: List<Audio> = emptyList(), val subs: List<Sub> = emptyList(),
    val collectionType: String? = null,
) {
    val isFolder get() = type == "Series" || type == "Season" || type == "CollectionFolder"
    val playable get() = !isFolder
    /** Stream index of subtitle i (video 0, then audio, then subtitles). */
    fun subIndex(i: Int) = 1 + audio.size + i
    fun subAt(index: Int): Sub? = subs.getOrNull(index - 1 - audio.size)
}

class UserData(var position: Long = 0, var played: Boolean = false, var playCount: Int = 0, var lastPlayed: Long = 0)

class Person(val id: Int, val name: String, val knownFor: String, val biography: String, val credits: List<Pair<String, String>>)

class Grant(val token: String, val account: String, val itemId: String, val variant: String, val expiresAt: Long)

class LinkCode(val code: String, val secret: String, val installId: String, val expiresAt: Long, var approvedBy: String? = null)

/** A recorded Sessions/Playing, /Progress or /Stopped report (kind "Playing", "Progress", "Stopped"). */
class Report(val kind: String, val body: JSONObject)

class SavedSub(var source: String, var confidence: String, var offsetMs: Long = 0, var previousOffsetMs: Long? = null)

/** The live state of a [StubServer]. Tests may read and change any of it (lock on the object). */
class StubState {
    val accounts = LinkedHashMap<String, Account>()
    val sessions = HashMap<String, Session>()
    val profiles = ArrayList<ProfileRec>()
    val libraries = ArrayList<ItemRec>()
    val items = LinkedHashMap<String, ItemRec>()
    val people = ArrayList<Person>()
    val cloud = ArrayList<JSONObject>()
    /** account -> itemId -> user data. */
    val userData = HashMap<String, HashMap<String, UserData>>()
    /** account -> tmdbId -> mediaType, in order added. */
    val myList = HashMap<String, LinkedHashMap<String, String>>()
    /** "account|profileId|scopeId" -> pref JSON. */
    val trackPrefs = HashMap<String, JSONObject>()
    /** playback token -> session id; sign-out drops it. */
    val mediaTokens = HashMap<String, String>()
    val grants = HashMap<String, Grant>()
    /** "account|yyyy-mm-dd" -> download grants used that day. */
    val downloadsUsed = HashMap<String, Int>()
    val links = HashMap<String, LinkCode>()
    /** Push tokens registered: token -> "account|platform". */
    val pushTokens = LinkedHashMap<String, String>()
    val reports = ArrayList<Report>()
    /** PlaySessionId -> itemId of transcodes that were started and not yet stopped. */
    val activeEncodings = LinkedHashMap<String, String>()
    /** "itemId|lang|kind" -> saved subtitle. */
    val savedSubs = HashMap<String, SavedSub>()
    /** Every request line seen, "GET /api/..." (newest last). */
    val requests = ArrayList<String>()

    var releaseVersionCode: Long = 23
    var releaseVersionName: String = ""
    var releaseApkPath: String = ""
    var announcement: String? = null
    var dailyDownloadLimit: Int = 3
    var grantTtlMillis: Long = 6 * 3600_000L
    var linkTtlSeconds: Long = 600
    /** The next this many `stream` requests answer 503. */
    var failMedia = 0
    /** The next this many `stream` requests answer bytes no player can read. */
    var brokenMedia = 0
    /** Resume points under this share of the runtime are not kept, at or over [playedPercent] mark played. */
    var minResumePercent = 5.0
    var playedPercent = 90.0

    /** The media token of [session], made on first use. */
    fun mediaToken(session: Session): String = mediaTokens.entries.firstOrNull { it.value == session.id }?.key
        ?: newId().replace("-", "").also { mediaTokens[it] = session.id }

    @Synchronized fun log(line: String) {
        requests.add(line)
        if (requests.size > 2000) requests.removeAt(0)
    }

    fun account(username: String): Account? = accounts[username.lowercase()]
    fun accountByEmby(userId: String): Account? = accounts.values.firstOrNull { it.embyUserId.equals(userId, true) }
    fun ud(account: String, itemId: String): UserData = userData.getOrPut(account) { HashMap() }.getOrPut(itemId) { UserData() }
    fun udOrNull(account: String, itemId: String): UserData? = userData[account]?.get(itemId)
    fun item(id: String): ItemRec? = items[id] ?: libraries.firstOrNull { it.id == id }
    fun children(parentId: String): List<ItemRec> = items.values.filter { it.parentId == parentId }
    fun episodesOf(seriesId: String): List<ItemRec> = items.values.filter { it.type == "Episode" && it.seriesId == seriesId }
        .sortedWith(compareBy({ it.parentIndex ?: 0 }, { it.index ?: 0 }))

    /** Ancestors from the parent up to the root ("1"). */
    fun ancestors(id: String): List<ItemRec> {
        val out = ArrayList<ItemRec>()
        var cur = item(id)?.parentId
        while (cur != null && cur != "1") {
            val p = item(cur) ?: break
            out.add(p); cur = p.parentId
        }
        out.add(ROOT)
        return out
    }

    fun isUnder(id: String, ancestorId: String) = ancestors(id).any { it.id == ancestorId }

    /** Today's download count of [account]. */
    fun usedToday(account: String) = downloadsUsed["$account|${LocalDate.now()}"] ?: 0

    /** Emby item JSON for [account]'s view of [it]; [fields] adds MediaSources / MediaStreams / Chapters. */
    fun emby(it: ItemRec, account: String, fields: Set<String> = emptySet()): JSONObject {
        // ServerId is always "weplay-stub" and the image tags below are the item id with a "p",
        // "l" or "b" prefix, so a tag never changes for an item. Emby instead reports its own
        // server id and generates image tags that change when an image is replaced.
        val o = JSONObject().put("Id", it.id).put("Name", it.name).put("ServerId", "weplay-stub").put("Type", it.type)
            .put("IsFolder", it.isFolder).put("ParentId", it.parentId).put("Overview", it.overview)
            .put("Genres", jarr(it.genres)).put("DateCreated", it.dateCreated)
        if (it.type == "CollectionFolder") return o.put("CollectionType", it.collectionType)
        it.year?.let { y -> o.put("ProductionYear", y).put("PremiereDate", "$y-01-01T00:00:00.0000000Z") }
        it.rating?.let { r -> o.put("CommunityRating", r) }
        it.officialRating?.let { r -> o.put("OfficialRating", r) }
        it.tmdb?.let { t -> o.put("ProviderIds", JSONObject().put("Tmdb", t)) }
        if (it.runTimeTicks > 0) o.put("RunTimeTicks", it.runTimeTicks)
        val tags = JSONObject().put("Primary", "p${it.id}")
        if (it.type == "Movie" || it.type == "Series") {
            tags.put("Logo", "l${it.id}")
            o.put("BackdropImageTags", jarr(listOf("b${it.id}")))
        } else o.put("BackdropImageTags", JSONArray())
        o.put("ImageTags", tags)
        if (it.seriesId != null) {
            val series = items[it.seriesId]
            o.put("SeriesId", it.seriesId).put("SeriesName", series?.name)
                .put("ParentBackdropItemId", it.seriesId).put("ParentBackdropImageTags", jarr(listOf("b${it.seriesId}")))
                .put("ParentLogoItemId", it.seriesId).put("ParentLogoImageTag", "l${it.seriesId}")
            it.seasonId?.let { s -> o.put("SeasonId", s).put("SeasonName", "Season ${items[s]?.index}") }
        }
        it.index?.let { n -> o.put("IndexNumber", n) }
        it.parentIndex?.let { n -> o.put("ParentIndexNumber", n) }
        if (it.type == "Series") o.put("ChildCount", children(it.id).size).put("RecursiveItemCount", episodesOf(it.id).size)
        if (it.type == "Season") o.put("ChildCount", children(it.id).size)
        if (it.playable) o.put("MediaType", "Video")
        o.put("UserData", userDataJson(it, account))
        if ("MediaSources" in fields) o.put("MediaSources", jarr(it.sources.map { s -> sourceJson(it, s) }))
        if ("MediaStreams" in fields && it.sources.isNotEmpty()) o.put("MediaStreams", streamsJson(it, it.sources[0]))
        // Chapters are made up as five equal slices of the runtime, named "Opening", "Chapter 2" …
        // "Chapter 5". A 90-minute item (54,000,000,000 ticks) gets a chapter start every
        // 10,800,000,000 ticks. Emby instead reports the chapters found in the media file.
        if ("Chapters" in fields && it.playable) o.put("Chapters", jarr((0 until 5).map { n ->
            JSONObject().put("StartPositionTicks", it.runTimeTicks / 5 * n).put("Name", if (n == 0) "Opening" else "Chapter ${n + 1}")
        }))
        return o
    }

    fun userDataJson(it: ItemRec, account: String): JSONObject {
        if (it.type == "Series" || it.type == "Season") {
            val eps = if (it.type == "Series") episodesOf(it.id) else children(it.id)
            val unplayed = eps.count { e -> udOrNull(account, e.id)?.played != true }
            return JSONObject().put("PlaybackPositionTicks", 0).put("PlayCount", 0).put("IsFavorite", false)
                .put("Played", eps.isNotEmpty() && unplayed == 0).put("UnplayedItemCount", unplayed).put("Key", it.id)
        }
        val u = udOrNull(account, it.id) ?: UserData()
        val o = JSONObject().put("PlaybackPositionTicks", u.position).put("PlayCount", u.playCount)
            .put("IsFavorite", false).put("Played", u.played).put("Key", it.id)
        if (u.position > 0 && it.runTimeTicks > 0) o.put("PlayedPercentage", u.position * 100.0 / it.runTimeTicks)
        if (u.lastPlayed > 0) o.put("LastPlayedDate", java.time.Instant.ofEpochMilli(u.lastPlayed).toString())
        return o
    }

    /**
     * Path is made up from the item id and source name. Size is estimated as bitrate / 8 × whole
     * seconds of runtime: 8,000,000 bit/s over 90 minutes gives 1,000,000 × 5400 = 5,400,000,000
     * bytes. DefaultAudioStreamIndex is always 1. Emby reports the real file path and file size.
     */
    fun sourceJson(it: ItemRec, s: Source): JSONObject = JSONObject().put("Id", s.id).put("Name", s.name)
        .put("Path", "/media/${it.id}/${s.name}.mkv").put("Protocol", "File").put("Type", "Default").put("Container", "mkv")
        .put("Size", s.bitrate.toLong() / 8 * (it.runTimeTicks / 10_000_000)).put("Bitrate", s.bitrate)
        .put("RunTimeTicks", it.runTimeTicks).put("MediaStreams", streamsJson(it, s))
        .put("DefaultAudioStreamIndex", 1).put("SupportsDirectPlay", true).put("SupportsDirectStream", true).put("SupportsTranscoding", true)

    fun streamsJson(it: ItemRec, s: Source): JSONArray {
        val a = JSONArray()
        // The width is always derived from the height as 16:9 (1080 gives 1920), where Emby
        // reports the video stream's actual width.
        val w = s.height * 16 / 9
        a.put(JSONObject().put("Index", 0).put("Type", "Video").put("Codec", s.codec).put("Height", s.height).put("Width", w)
            .put("BitRate", s.bitrate - 256_000).put("VideoRange", if (s.range == "SDR") "SDR" else "HDR")
            .put("ExtendedVideoType", if (s.range == "SDR") "None" else s.range)
            .put("ExtendedVideoSubTypeDescription", if (s.range == "SDR") "None" else s.range)
            .put("DisplayTitle", "${s.height}p ${s.codec.uppercase()} ${s.range}").put("IsDefault", true))
        it.audio.forEachIndexed { i, au ->
            a.put(JSONObject().put("Index", 1 + i).put("Type", "Audio").put("Codec", au.codec).put("Language", au.lang)
                .put("DisplayLanguage", langName(au.lang)).put("Channels", au.channels).put("IsDefault", i == 0)
                .put("DisplayTitle", "${langName(au.lang)} ${au.codec.uppercase()} ${if (au.channels > 2) "5.1" else "stereo"}"))
        }
        it.subs.forEachIndexed { i, sb ->
            val text = sb.codec != "pgssub"
            // Subtitle streams are always marked internal and not hearing-impaired, and only
            // pgssub counts as image-based. Emby takes these flags from the actual streams and
            // external files.
            a.put(JSONObject().put("Index", it.subIndex(i)).put("Type", "Subtitle").put("Codec", sb.codec).put("Language", sb.lang)
                .put("DisplayLanguage", langName(sb.lang)).put("IsForced", sb.forced).put("IsDefault", false)
                .put("IsExternal", false).put("IsHearingImpaired", false).put("IsTextSubtitleStream", text)
                .put("DisplayTitle", langName(sb.lang) + (if (sb.forced) " (Forced)" else "") + " (${sb.codec.uppercase()})"))
        }
        return a
    }

    companion object {
        val ROOT = ItemRec("1", "Media Folders", "UserRootFolder", "", emptyList(), null, null, null, "", null, "", 0)
        private const val TICKS_PER_MINUTE = 600_000_000L

        fun langName(l: String) = when (norm(l)) {
            "en" -> "English"; "fr" -> "French"; "es" -> "Spanish"; "de" -> "German"; else -> l
        }

        /** "eng"/"en"/"English" -> "en", etc. */
        fun norm(l: String?): String = when (l?.lowercase()?.trim()) {
            null, "" -> ""
            "eng", "en", "english" -> "en"; "fre", "fra", "fr", "french" -> "fr"
            "spa", "es", "spanish" -> "es"; "ger", "deu", "de", "german" -> "de"
            else -> l.lowercase()
        }

        private fun seedFile(): File {
            System.getProperty("weplay.stub.seed")?.let { return File(it) }
            var dir: File? = File("").absoluteFile
            while (dir != null) {
                val f = File(dir, "stubs/seed.json")
                if (f.isFile) return f
                dir = dir.parentFile
            }
            error("stubs/seed.json not found from ${File("").absolutePath}")
        }

        /** A fresh state from stubs/seed.json (found from the working directory upwards). */
        fun seeded(): StubState = StubState().apply { load(JSONObject(seedFile().readText())) }
    }

    private fun load(j: JSONObject) {
        fun <T> each(key: String, f: (JSONObject) -> T) = j.optJSONArray(key)?.let { a -> (0 until a.length()).map { f(a.getJSONObject(it)) } }.orEmpty()
        fun strs(a: JSONArray?) = a?.let { (0 until it.length()).map { i -> it.getString(i) } }.orEmpty()
        each("accounts") { a ->
            accounts[a.getString("username")] = Account(a.getString("username"), a.getString("password"), a.getString("embyUserId"),
                a.getString("deviceId"), a.optBoolean("active", true), a.optBoolean("admin"), a.optString("disabledMessage"))
        }
        each("profiles") { p ->
            profiles.add(ProfileRec(p.getString("account"), p.getString("id"), p.getString("name"), p.optString("kind", "adult"),
                p.optString("color"), p.optString("pin").ifBlank { null }, p.optString("avatar").ifBlank { null }))
        }
        each("libraries") { l -> libraries.add(ItemRec(l.getString("Id"), l.getString("Name"), "CollectionFolder", "1", emptyList(), null, null, null, "2024-01-01T00:00:00.0000000Z", null, "", 0,
            collectionType = l.getString("CollectionType"))) }
        fun media(o: JSONObject): Triple<List<Source>, List<Audio>, List<Sub>> {
            val id = o.getString("Id")
            val srcs = o.optJSONArray("sources")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                ?: listOf(JSONObject().put("name", "1080p").put("codec", "h264").put("height", 1080).put("bitrate", 8_000_000))
            val sources = srcs.mapIndexed { i, s ->
                Source(if (i == 0) "ms$id" else "ms$id-${i + 1}", s.getString("name"), s.getString("codec"), s.getInt("height"), s.getInt("bitrate"), s.optString("range", "SDR"))
            }
            val audio = strs(o.optJSONArray("audio")).ifEmpty { listOf("eng:aac:2") }.map { s -> s.split(':').let { Audio(it[0], it[1], it[2].toInt()) } }
            val subs = strs(o.optJSONArray("subs")).ifEmpty { listOf("eng:subrip") }.map { s -> s.split(':').let { Sub(it[0], it[1], it.getOrNull(2) == "forced") } }
            return Triple(sources, audio, subs)
        }
        fun base(o: JSONObject, type: String, extra: (String) -> Triple<List<Source>, List<Audio>, List<Sub>>?) {
            val m = extra(o.getString("Id"))
            items[o.getString("Id")] = ItemRec(o.getString("Id"), o.getString("Name"), type, o.getString("ParentId"), strs(o.optJSONArray("Genres")),
                o.optInt("ProductionYear").takeIf { it > 0 }, o.optDouble("CommunityRating").takeIf { !it.isNaN() }, o.optString("OfficialRating").ifBlank { null },
                o.getString("DateCreated"), o.optString("Tmdb").ifBlank { null }, o.optString("Overview"),
                if (type == "Movie") o.optLong("Minutes") * TICKS_PER_MINUTE else 0, sources = m?.first.orEmpty(), audio = m?.second.orEmpty(), subs = m?.third.orEmpty())
        }
        each("movies") { m -> base(m, "Movie") { media(m) } }
        each("series") { s ->
            base(s, "Series") { null }
            val sid = s.getString("Id")
            val seasons = s.getJSONArray("seasons")
            for (n in 0 until seasons.length()) {
                val se = seasons.getJSONObject(n)
                val seId = se.getString("Id")
                items[seId] = ItemRec(seId, "Season ${n + 1}", "Season", sid, emptyList(), s.optInt("ProductionYear") + n, null,
                    s.optString("OfficialRating"), s.getString("DateCreated"), null, "", 0, seriesId = sid, index = n + 1)
                val eps = se.getJSONArray("episodes")
                for (e in 0 until eps.length()) {
                    val ep = eps.getJSONArray(e)
                    val eid = ep.getString(0)
                    val (src, au, sb) = media(JSONObject().put("Id", eid))
                    items[eid] = ItemRec(eid, ep.getString(1), "Episode", seId, strs(s.optJSONArray("Genres")), s.optInt("ProductionYear") + n, null,
                        s.optString("OfficialRating"), s.getString("DateCreated"), null, "Episode ${e + 1} of season ${n + 1}.",
                        s.optLong("Minutes") * TICKS_PER_MINUTE, seriesId = sid, seasonId = seId, index = e + 1, parentIndex = n + 1,
                        sources = src, audio = au, subs = sb)
                }
            }
        }
        each("people") { p ->
            val c = p.getJSONArray("credits")
            people.add(Person(p.getInt("id"), p.getString("name"), p.optString("knownFor"), p.optString("biography"),
                (0 until c.length()).map { c.getJSONArray(it).let { x -> x.getString(0) to x.getString(1) } }))
        }
        each("cloud") { cloud.add(it) }
        each("userData") { u ->
            val d = ud(u.getString("account"), u.getString("itemId"))
            d.position = u.optLong("positionMinutes") * TICKS_PER_MINUTE
            d.played = u.optBoolean("played")
            if (d.played) d.playCount = 1
            d.lastPlayed = System.currentTimeMillis() - 3600_000L * (userData.values.sumOf { it.size })
        }
        each("savedSubtitles") { s ->
            savedSubs["${s.getString("itemId")}|${norm(s.getString("lang"))}|${s.optString("kind", "full")}"] =
                SavedSub(s.getString("source"), s.getString("confidence"))
        }
        j.optJSONObject("release")?.let { r ->
            releaseVersionCode = r.getLong("versionCode"); releaseVersionName = r.optString("versionName"); releaseApkPath = r.optString("apkUrl")
        }
        announcement = j.optString("announcement").ifBlank { null }
        dailyDownloadLimit = j.optInt("dailyDownloadLimit", 3)
    }

    fun newId(): String = UUID.randomUUID().toString()
}
