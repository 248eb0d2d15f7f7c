// Stand-in for the WePlay server: the broker `/api` (auth and the weplay_session cookie,
// playback token, TV linking, push, release check, profiles, catalog, announcement, my list,
// playstate, track prefs, download grants with a daily quota, subtitles store, cloud catalog).
// Errors are `{"error":code,"message":text}`. The Emby passthrough is in StubEmby.kt.
package mv.weplay.stub

import org.json.JSONObject
import java.time.LocalDate

/** The signed-in caller of a request: its session and account. */
internal fun StubState.caller(r: Req, allowDisabled: Boolean = false): Pair<Session, Account> {
    val sid = r.cookie("weplay_session")?.takeIf { it.isNotEmpty() }
    val s = sid?.let { sessions[it] } ?: throw HttpErr(401, "unauthorized", "Please sign in again.")
    val a = accounts[s.account] ?: throw HttpErr(401, "unauthorized", "Please sign in again.")
    if (!a.active && !allowDisabled) throw HttpErr(403, "account_disabled", a.disabledMessage.ifBlank { "Your subscription has expired." })
    return s to a
}

internal class StubBroker(private val st: StubState, private val r: Req) {
    private val base = r.base
    private fun ok() = Resp.json(JSONObject().put("ok", true))
    private fun notFound(what: String = "That item"): Nothing = throw HttpErr(404, "not_found", "$what wasn't found.")
    private fun user(a: Account) = JSONObject().put("embyUserId", a.embyUserId).put("username", a.username)
        .put("serverUrl", base).put("deviceId", a.deviceId)
    private fun sessionCookie(id: String) = mapOf("Set-Cookie" to "weplay_session=$id; Path=/; HttpOnly; Max-Age=2592000")

    fun handle(): Resp {
        r.match("POST", "/api/auth/login")?.let { return login() }
        r.match("GET", "/api/auth/me")?.let {
            val (_, a) = runCatching { st.caller(r, allowDisabled = true) }.getOrNull()
                ?: return Resp.json(JSONObject().put("authenticated", false))
            return Resp.json(JSONObject().put("authenticated", true).put("user", user(a)).put("active", a.active))
        }
        r.match("POST", "/api/auth/logout")?.let {
            r.cookie("weplay_session")?.let { st.sessions.remove(it); st.mediaTokens.values.remove(it) }
            return Resp.json(JSONObject().put("ok", true),
                headers = mapOf("Set-Cookie" to "weplay_session=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT"))
        }
        r.match("POST", "/api/auth/link/start")?.let { return linkStart() }
        r.match("POST", "/api/auth/link/claim")?.let { return linkClaim() }
        r.match("GET", "/api/tv/version")?.let {
            val apk = st.releaseApkPath.let { if (it.startsWith("/")) base + it else it }
            return Resp.json(JSONObject().put("app", r.q["app"] ?: "phone").put("versionCode", st.releaseVersionCode)
                .put("versionName", st.releaseVersionName).put("apkUrl", apk))
        }
        // Everything below needs a session; a lapsed account gets account_disabled.
        r.match("GET", "/api/admin/me")?.let { return Resp.json(JSONObject().put("admin", st.caller(r, true).second.admin)) }
        r.match("POST", "/api/push/register")?.let {
            val (_, a) = st.caller(r, true)
            val b = r.json()
            val tok = b.optString("token").ifBlank { throw HttpErr(400, "invalid_token", "A push token is required.") }
            st.pushTokens[tok] = "${a.username}|${b.optString("platform")}"
            return ok()
        }
        // A lapsed account may ask whether it is entitled to offline play, and hears that it isn't.
        r.match("GET", "/api/downloads/summary")?.let {
            val a = st.caller(r, true).second
            val limit = st.dailyDownloadLimit
            val used = st.usedToday(a.username)
            return Resp.json(JSONObject().put("entitled", a.active).put("limit", limit).put("used", used).put("remaining", maxOf(0, limit - used)))
        }
        val (session, acct) = st.caller(r)
        val u = acct.username
        r.match("GET", "/api/auth/playback-token")?.let {
            return Resp.json(JSONObject().put("token", st.mediaToken(session)).put("serverUrl", base))
        }
        r.match("POST", "/api/auth/link/approve")?.let {
            val code = r.json().optString("code").trim().uppercase()
            val l = st.links[code]?.takeIf { it.expiresAt > System.currentTimeMillis() }
                ?: throw HttpErr(404, "invalid_code", "That code isn't valid or has expired.")
            l.approvedBy = u
            return ok()
        }
        r.match("GET", "/api/profiles")?.let {
            return Resp.json(JSONObject().put("profiles", jarr(st.profiles.filter { it.account == u }.map { it.json() })))
        }
        r.match("POST", "/api/profiles")?.let {
            val b = r.json()
            val name = b.optString("name").trim().ifBlank { throw HttpErr(400, "invalid_name", "Give the profile a name.") }
            if (st.profiles.count { it.account == u } >= 5) throw HttpErr(409, "profile_limit", "An account can have up to 5 profiles.")
            val kind = b.optString("kind", "adult").let { if (it == "kid") "kid" else "adult" }
            val p = ProfileRec(u, st.newId(), name, kind, b.optString("color", "#888888"), null, null)
            st.profiles.add(p)
            return Resp.json(JSONObject().put("profile", p.json()), 201)
        }
        r.match("POST", "/api/profiles/*/pin/verify")?.let { (id) ->
            val p = st.profiles.firstOrNull { it.id == id && it.account == u } ?: notFound("That profile")
            if (p.pin != null && p.pin != r.json().optString("pin")) throw HttpErr(403, "invalid_pin", "That PIN isn't right.")
            session.profileId = p.id
            return ok()
        }
        r.match("POST", "/api/profiles/lock")?.let { session.profileId = null; return ok() }
        r.match("GET", "/api/announcement")?.let {
            return Resp.json(JSONObject().put("announcement", st.announcement?.let { JSONObject().put("message", it) } ?: JSONObject.NULL))
        }
        if (r.segs.getOrNull(1) == "catalog" || r.segs.getOrNull(1) == "cloud") return catalog(u)
        if (r.segs.getOrNull(1) == "mylist") return myList(u)
        if (r.segs.getOrNull(1) == "playstate") return playstate(u, session)
        if (r.segs.getOrNull(1) == "download" || r.segs.getOrNull(1) == "downloads") return downloads(u)
        if (r.segs.getOrNull(1) == "subs") return subs()
        throw HttpErr(404, "not_found", "No such endpoint: ${r.method} ${r.path}")
    }

    private fun login(): Resp {
        val b = r.json()
        val a = st.account(b.optString("username").trim())
        if (a == null || a.password != b.optString("password")) throw HttpErr(401, "invalid_credentials", "That username and password don't match.")
        val s = Session(st.newId().replace("-", ""), a.username)
        st.sessions[s.id] = s
        return Resp.json(JSONObject().put("ok", true).put("user", user(a)), headers = sessionCookie(s.id))
    }

    private fun linkStart(): Resp {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do code = (1..6).map { chars.random() }.joinToString("") while (code in st.links)
        val l = LinkCode(code, st.newId(), r.json().optString("installId"), System.currentTimeMillis() + st.linkTtlSeconds * 1000)
        st.links[code] = l
        return Resp.json(JSONObject().put("code", code).put("secret", l.secret).put("expiresInSeconds", st.linkTtlSeconds))
    }

    private fun linkClaim(): Resp {
        val b = r.json()
        val l = st.links[b.optString("code").uppercase()]?.takeIf { it.secret == b.optString("secret") }
        if (l == null || l.expiresAt <= System.currentTimeMillis()) return Resp.json(JSONObject().put("status", "expired"))
        val by = l.approvedBy?.let { st.accounts[it] } ?: return Resp.json(JSONObject().put("status", "pending"))
        if (!by.active) return Resp.json(JSONObject().put("status", "reauth_needed").put("message", by.disabledMessage))
        st.links.remove(l.code)
        val s = Session(st.newId().replace("-", ""), by.username)
        st.sessions[s.id] = s
        return Resp.json(JSONObject().put("status", "ok").put("user", user(by)), headers = sessionCookie(s.id))
    }

    // ---- catalog -------------------------------------------------------------------------

    private fun img(id: String, type: String) = "$base/emby/Items/$id/Images/$type" + if (type == "Backdrop") "/0" else ""
    private fun personImg(id: Int) = "$base/emby/Persons/$id/Images/Primary"
    private fun titles() = st.items.values.filter { it.type == "Movie" || it.type == "Series" }
    private fun em(it: ItemRec, u: String) = st.emby(it, u)
    private fun byTmdb(t: String?) = titles().firstOrNull { it.tmdb == t && t != null }
    private fun person(p: Person) = JSONObject().put("id", p.id).put("name", p.name).put("profileUrl", personImg(p.id)).put("knownFor", p.knownFor)

    private fun catalog(u: String): Resp {
        val kidSession = st.sessions[r.cookie("weplay_session")]?.profileId?.let { id -> st.profiles.firstOrNull { it.id == id }?.kind == "kid" } == true
        fun visible(l: List<ItemRec>) = if (kidSession) l.filter { st.isUnder(it.id, "7025") || st.isUnder(it.id, "77371") } else l
        r.match("GET", "/api/catalog/home")?.let {
            val all = visible(titles())
            val hero = all.sortedByDescending { it.rating ?: 0.0 }.take(3).map {
                JSONObject().put("item", em(it, u)).put("title", it.name).put("overview", it.overview).put("year", it.year ?: 0)
                    .put("backdropUrl", img(it.id, "Backdrop")).put("logoUrl", img(it.id, "Logo"))
            }
            val rows = mutableListOf(
                Triple("new", "New on WePlay", all.sortedByDescending { it.dateCreated }),
                Triple("top", "Top rated", all.filter { (it.rating ?: 0.0) >= 7 }.sortedByDescending { it.rating }),
            )
            all.flatMap { it.genres }.distinct().sorted().forEach { g -> rows.add(Triple("genre:$g", g, all.filter { g in it.genres })) }
            return Resp.json(JSONObject().put("hero", jarr(hero)).put("rows", jarr(rows.filter { it.third.isNotEmpty() }.map { (k, t, l) ->
                JSONObject().put("key", k).put("title", t).put("items", jarr(l.map { em(it, u) }))
            })))
        }
        r.match("GET", "/api/catalog/discover")?.let {
            val recent = visible(titles()).sortedByDescending { it.dateCreated }.take(5)
            return Resp.json(JSONObject().put("trendingTitles", jarr(recent.map { it.name }))
                .put("popularPeople", jarr(st.people.sortedByDescending { it.credits.size }.map(::person)))
                .put("trending", jarr(recent.map { em(it, u) })))
        }
        r.match("GET", "/api/catalog/search/people")?.let {
            val q = r.q["q"].orEmpty().trim()
            return Resp.json(JSONObject().put("people", jarr(st.people.filter { q.isNotEmpty() && it.name.contains(q, true) }.map(::person))))
        }
        r.match("GET", "/api/catalog/posters")?.let { return Resp.json(JSONObject().put("posters", jarr(visible(titles()).map { img(it.id, "Primary") }))) }
        r.match("GET", "/api/catalog/related")?.let {
            val me = byTmdb(r.q["tmdbId"]) ?: return Resp.json(JSONObject().put("items", jarr(emptyList())))
            val type = if (r.q["mediaType"] == "tv") "Series" else "Movie"
            val rel = visible(titles()).filter { it.id != me.id && it.type == type && it.genres.any { g -> g in me.genres } }
                .sortedWith(compareByDescending<ItemRec> { it.genres.count { g -> g in me.genres } }.thenByDescending { it.rating })
            return Resp.json(JSONObject().put("items", jarr(rel.map { em(it, u) })))
        }
        r.match("GET", "/api/catalog/credits")?.let {
            val me = byTmdb(r.q["tmdbId"]) ?: notFound("That title")
            val cast = st.people.flatMap { p -> p.credits.filter { it.first == me.id }.map { c -> person(p).put("character", c.second) } }
            return Resp.json(JSONObject().put("cast", jarr(cast)))
        }
        r.match("GET", "/api/catalog/person/*")?.let { (id) ->
            val p = st.people.firstOrNull { it.id.toString() == id } ?: notFound("That person")
            return Resp.json(JSONObject().put("person", person(p).put("biography", p.biography))
                .put("items", jarr(visible(p.credits.mapNotNull { st.items[it.first] }).map { em(it, u) })))
        }
        r.match("GET", "/api/catalog/art/*")?.let { (id) ->
            val it = st.item(id) ?: notFound()
            val show = it.seriesId ?: it.id
            return Resp.json(JSONObject().put("art", JSONObject().put("poster", img(show, "Primary")).put("backdrop", img(show, "Backdrop"))
                .put("logo", img(show, "Logo")).put("still", if (it.type == "Episode") img(it.id, "Primary") else JSONObject.NULL)))
        }
        val popular = r.match("GET", "/api/cloud/catalog/popular") != null
        if (popular || r.match("GET", "/api/cloud/catalog/search") != null) {
            val q = r.q["q"].orEmpty().trim()
            val type = when (r.q["mediaType"]) { "movie" -> "Movie"; "tv" -> "Series"; else -> null }
            val lib = visible(titles()).map { JSONObject().put("Name", it.name).put("Type", it.type).put("ProductionYear", it.year)
                .put("CommunityRating", it.rating).put("Tmdb", it.tmdb).put("Overview", it.overview).put("Id", it.id) }
            val rows = (lib + st.cloud).filter { (type == null || it.getString("Type") == type) && (popular || (q.isNotEmpty() && it.getString("Name").contains(q, true))) }
                .sortedByDescending { it.optDouble("CommunityRating", 0.0) }.take(r.int("limit") ?: 20)
            return Resp.json(JSONObject().put("Items", jarr(rows.map { c ->
                val mt = if (c.getString("Type") == "Series") "tv" else "movie"
                val covered = byTmdb(c.optString("Tmdb"))
                (covered?.let { em(it, u) } ?: JSONObject().put("Id", "tmdb-$mt-${c.getString("Tmdb")}").put("Name", c.getString("Name"))
                    .put("Type", c.getString("Type")).put("ProductionYear", c.optInt("ProductionYear")).put("Overview", c.optString("Overview"))
                    .put("CommunityRating", c.optDouble("CommunityRating", 0.0)).put("ProviderIds", JSONObject().put("Tmdb", c.getString("Tmdb"))))
                    .put("embyCovered", covered != null)
            })).put("TotalRecordCount", rows.size))
        }
        throw HttpErr(404, "not_found", "No such endpoint: ${r.method} ${r.path}")
    }

    // ---- my list -------------------------------------------------------------------------

    private fun myList(u: String): Resp {
        val list = st.myList.getOrPut(u) { LinkedHashMap() }
        r.match("GET", "/api/mylist")?.let {
            return Resp.json(JSONObject().put("items", jarr(list.keys.reversed().mapNotNull { byTmdb(it) }.map { em(it, u) })))
        }
        r.match("GET", "/api/mylist/ids")?.let { return Resp.json(JSONObject().put("ids", jarr(list.keys.reversed()))) }
        r.match("POST", "/api/mylist")?.let {
            val b = r.json()
            val t = b.opt("tmdbId")?.toString()?.takeIf { it.isNotBlank() && it != "null" } ?: throw HttpErr(400, "invalid_request", "tmdbId is required.")
            list.remove(t); list[t] = b.optString("mediaType", "movie")
            return ok()
        }
        r.match("DELETE", "/api/mylist/*")?.let { (t) -> return Resp.json(JSONObject().put("ok", true).put("removed", list.remove(t) != null)) }
        throw HttpErr(404, "not_found", "No such endpoint: ${r.method} ${r.path}")
    }

    // ---- playstate -----------------------------------------------------------------------

    private fun playstate(u: String, s: Session): Resp {
        val limit = r.int("limit") ?: 16
        val parent = r.q["parentId"]?.ifBlank { null }
        fun list(l: List<ItemRec>) = Resp.json(JSONObject().put("Items", jarr(l.take(limit).map { em(it, u) })).put("TotalRecordCount", l.size))
        r.match("GET", "/api/playstate/resume")?.let { return list(resumeList(st, u, parent)) }
        r.match("GET", "/api/playstate/nextup")?.let { return list(nextUpList(st, u, parent, null)) }
        r.match("GET", "/api/playstate/userdata")?.let {
            val out = JSONObject()
            r.list("ids").forEach { id -> st.item(id)?.let { out.put(id, st.userDataJson(it, u)) } }
            return Resp.json(JSONObject().put("items", out))
        }
        val scope = "$u|${s.profileId ?: "account"}|"
        r.match("GET", "/api/playstate/tracks/*")?.let { (id) -> return Resp.json(JSONObject().put("pref", st.trackPrefs[scope + id] ?: JSONObject.NULL)) }
        r.match("PUT", "/api/playstate/tracks/*")?.let { (id) ->
            val pref = st.trackPrefs.getOrPut(scope + id) { JSONObject() }
            val b = r.json()
            for (k in listOf("audioLang", "subMode", "subLang", "subForced", "versionHint")) if (b.has(k)) pref.put(k, b.get(k))
            return Resp.json(JSONObject().put("pref", pref))
        }
        throw HttpErr(404, "not_found", "No such endpoint: ${r.method} ${r.path}")
    }

    // ---- downloads -----------------------------------------------------------------------

    private fun downloads(u: String): Resp {
        val limit = st.dailyDownloadLimit
        r.match("GET", "/api/download/*/options")?.let { (id) ->
            val it = st.item(id)?.takeIf { it.playable } ?: notFound()
            return Resp.json(JSONObject().put("options", jarr(variants(it).map { v ->
                JSONObject().put("variant", v).put("sizeBytes", StubMedia.wavSize(StubMedia.variantSeconds(v)))
            })))
        }
        val grant = r.match("POST", "/api/download/*")
        val renew = r.match("POST", "/api/download/*/renew")
        val id = (grant ?: renew)?.get(0) ?: throw HttpErr(404, "not_found", "No such endpoint: ${r.method} ${r.path}")
        val it = st.item(id)?.takeIf { it.playable } ?: notFound()
        val variant = r.q["variant"]?.ifBlank { null } ?: "original"
        if (variant !in variants(it)) throw HttpErr(400, "invalid_variant", "That size isn't offered for this title.")
        val day = "$u|${LocalDate.now()}"
        if (renew != null) {
            if (st.grants.values.none { g -> g.account == u && g.itemId == id }) throw HttpErr(404, "no_grant", "Start this download again.")
        } else {
            if (st.usedToday(u) >= limit) throw HttpErr(429, "download_limit", "You've used all $limit downloads for today. Try again tomorrow.")
            st.downloadsUsed[day] = st.usedToday(u) + 1
        }
        val g = Grant(st.newId().replace("-", ""), u, id, variant, System.currentTimeMillis() + st.grantTtlMillis)
        st.grants[g.token] = g
        val path = "/emby/Items/$id/Download/$variant"
        val name = (it.seriesId?.let { s -> "${st.items[s]?.name} S${it.parentIndex}E${it.index} " } ?: "") + "${it.name} ($variant).wav"
        return Resp.json(JSONObject().put("source", variant).put("fileName", name).put("sizeBytes", StubMedia.wavSize(StubMedia.variantSeconds(variant)))
            .put("path", path).put("url", "$base$path?grant=${g.token}").put("limit", limit).put("remaining", maxOf(0, limit - st.usedToday(u))))
    }

    private fun variants(it: ItemRec): List<String> {
        val h = it.sources.maxOfOrNull { s -> s.height } ?: 0
        return listOf("original") + (if (h > 1080) listOf("1080p") else emptyList()) + (if (h > 720) listOf("720p") else emptyList())
    }

    // ---- subtitles store -----------------------------------------------------------------

    private fun subs(): Resp {
        // /api/subs/{host}/{id}[/...]; host is the media host name, any is accepted.
        val id = r.segs.getOrNull(3) ?: throw HttpErr(404, "not_found", "No such endpoint.")
        val item = st.item(id) ?: notFound()
        val lang = StubState.norm(r.q["lang"] ?: r.json().optString("language", "en")).ifBlank { "en" }
        val kind = r.q["kind"] ?: r.json().optString("kind", "full")
        val key = "$id|$lang|$kind"
        fun stored(k: String) = st.savedSubs[k]?.let { s ->
            JSONObject().put("source", s.source).put("confidence", s.confidence).put("cues", StubMedia.cueCount(item, kind == "forced"))
        }
        r.match("GET", "/api/subs/*/*")?.let {
            val pick = r.q["id"]
            val saved = st.savedSubs[key]
            val offset = when {
                pick != null -> if (options(item, lang).any { o -> o.getString("id") == pick }) 0L else notFound("That subtitle")
                saved != null -> saved.offsetMs
                else -> notFound("A saved subtitle")
            }
            return Resp.text(StubMedia.vtt(item, lang, kind == "forced", 0, item.runTimeTicks, offset), "text/vtt; charset=utf-8")
        }
        r.match("GET", "/api/subs/*/*/saved")?.let { return Resp.json(JSONObject().put("stored", stored(key) ?: JSONObject.NULL)) }
        r.match("GET", "/api/subs/*/*/list")?.let {
            val opts = options(item, lang)
            return Resp.json(JSONObject().put("stored", stored("$id|$lang|full") ?: JSONObject.NULL)
                .put("exact", jarr(opts.filter { o -> o.getBoolean("matchesOurFile") })).put("items", jarr(opts.filter { o -> !o.getBoolean("matchesOurFile") })))
        }
        r.match("GET", "/api/subs/*/*/sync/previous")?.let {
            return Resp.json(JSONObject().put("exists", st.savedSubs.filterKeys { k -> k.startsWith("$id|$lang|") }.values.any { s -> s.previousOffsetMs != null }))
        }
        r.match("POST", "/api/subs/*/*/sync/restore")?.let {
            val s = st.savedSubs.filterKeys { k -> k.startsWith("$id|$lang|") }.values.firstOrNull { s -> s.previousOffsetMs != null }
                ?: notFound("An earlier timing")
            s.offsetMs = s.previousOffsetMs!!; s.previousOffsetMs = null
            return ok()
        }
        r.match("POST", "/api/subs/*/*/sync")?.let {
            val b = r.json()
            val k = "$id|$lang|${b.optString("kind", "full")}"
            val pick = b.optString("pickId").ifBlank { null }
            if (pick == null && item.subAt(b.optInt("subtitleIndex", -1)) == null) throw HttpErr(400, "invalid_request", "pickId or mediaSourceId+subtitleIndex is required.")
            val s = st.savedSubs.getOrPut(k) { SavedSub("admin", "admin") }
            s.previousOffsetMs = s.offsetMs; s.offsetMs = b.optLong("offsetMs")
            return ok()
        }
        throw HttpErr(404, "not_found", "No such endpoint: ${r.method} ${r.path}")
    }

    /** Online subtitle options for a title: two that match the file, two that don't. */
    private fun options(it: ItemRec, lang: String) = listOf(
        JSONObject().put("id", "os-${it.id}-$lang-1").put("kind", "full").put("ai", false).put("release", "${it.name}.${it.year}.1080p.WEB").put("matchesOurFile", true),
        JSONObject().put("id", "os-${it.id}-$lang-2").put("kind", "forced").put("ai", false).put("release", "${it.name}.${it.year}.1080p.WEB").put("matchesOurFile", true),
        JSONObject().put("id", "os-${it.id}-$lang-3").put("kind", "sdh").put("ai", false).put("release", "${it.name}.${it.year}.2160p.BluRay").put("matchesOurFile", false),
        JSONObject().put("id", "os-${it.id}-$lang-4").put("kind", "full").put("ai", true).put("release", JSONObject.NULL).put("matchesOurFile", false),
    ).onEach { o -> o.put("cues", StubMedia.cueCount(it, o.getString("kind") == "forced")) }
}

/** In-progress items of [u] (position > 0, not played), last played first. */
internal fun resumeList(st: StubState, u: String, parent: String?): List<ItemRec> =
    st.items.values.filter { it.playable && (st.udOrNull(u, it.id)?.let { d -> d.position > 0 && !d.played } == true) }
        .filter { parent == null || st.isUnder(it.id, parent) }
        .sortedByDescending { st.udOrNull(u, it.id)?.lastPlayed ?: 0 }

/** For each series [u] has watched, the first episode after the last one played; latest activity first. */
internal fun nextUpList(st: StubState, u: String, parent: String?, seriesId: String?): List<ItemRec> =
    st.items.values.filter { it.type == "Series" && (seriesId == null || it.id == seriesId) && (parent == null || st.isUnder(it.id, parent) || parent == it.id) }
        .mapNotNull { s ->
            val eps = st.episodesOf(s.id)
            val last = eps.indexOfLast { st.udOrNull(u, it.id)?.played == true }
            if (last < 0) null else eps.drop(last + 1).firstOrNull { st.udOrNull(u, it.id)?.played != true }
                ?.let { it to (eps.maxOf { e -> st.udOrNull(u, e.id)?.lastPlayed ?: 0 }) }
        }.sortedByDescending { it.second }.map { it.first }
