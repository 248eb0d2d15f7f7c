// Stand-in for the WePlay server's Emby passthrough under /api/emby (session cookie required):
// Users/{u}/Items with filters, sorting and paging; Items/Resume; Shows/NextUp, Seasons,
// Episodes; item detail (Chapters, MediaSources/MediaStreams); Ancestors; Genres; PlayedItems;
// PlaybackInfo decided from the DeviceProfile and indexes; Sessions/Playing(/Progress|/Stopped)
// recorded and moving the resume point; Videos/ActiveEncodings; subtitle Stream.vtt.
package mv.weplay.stub

import org.json.JSONArray
import org.json.JSONObject

internal class StubEmby(private val st: StubState, private val r: Req) {
    private val session = st.caller(r).first
    private val u: String = session.account
    private val fields = r.list("Fields").toSet()

    private fun list(l: List<ItemRec>, total: Int = l.size) =
        Resp.json(JSONObject().put("Items", jarr(l.map { st.emby(it, u, fields) })).put("TotalRecordCount", total).put("StartIndex", r.int("StartIndex") ?: 0))

    private fun checkUser(id: String) {
        if (st.accountByEmby(id)?.username != u) throw HttpErr(403, "forbidden", "That user isn't yours.")
    }

    private fun item(id: String) = st.item(id) ?: throw HttpErr(404, "not_found", "That item wasn't found.")

    fun handle(): Resp {
        r.match("GET", "/api/emby/Users/*/Items")?.let { (uid) -> checkUser(uid); return items() }
        r.match("GET", "/api/emby/Users/*/Items/Resume")?.let { (uid) ->
            checkUser(uid)
            val l = resumeList(st, u, r.q["ParentId"]?.ifBlank { null })
            return list(l.take(r.int("Limit") ?: l.size), l.size)
        }
        r.match("GET", "/api/emby/Shows/NextUp")?.let {
            val l = nextUpList(st, u, r.q["ParentId"]?.ifBlank { null }, r.q["SeriesId"])
            return list(l.take(r.int("Limit") ?: l.size), l.size)
        }
        r.match("GET", "/api/emby/Users/*/Items/*")?.let { (uid, id) ->
            checkUser(uid)
            return Resp.json(st.emby(item(id), u, setOf("MediaSources", "MediaStreams", "Chapters") + fields))
        }
        r.match("GET", "/api/emby/Items/*/Ancestors")?.let { (id) ->
            item(id)
            return Resp.json(jarr(st.ancestors(id).map { JSONObject().put("Id", it.id).put("Name", it.name).put("Type", it.type) }))
        }
        r.match("GET", "/api/emby/Genres")?.let {
            val g = filtered().flatMap { it.genres }.distinct().sorted()
            val page = g.take(r.int("Limit") ?: g.size)
            // Genre Ids here are made from the lowercased name with spaces turned to dashes, so
            // "Science Fiction" gives "genre-science-fiction"; Emby gives each genre its own
            // server-assigned item Id.
            return Resp.json(JSONObject().put("Items", jarr(page.map { JSONObject().put("Name", it).put("Id", "genre-${it.lowercase().replace(' ', '-')}").put("Type", "Genre") }))
                .put("TotalRecordCount", g.size))
        }
        r.match("GET", "/api/emby/Shows/*/Seasons")?.let { (sid) ->
            if (item(sid).type != "Series") throw HttpErr(404, "not_found", "That series wasn't found.")
            return list(st.children(sid).sortedBy { it.index })
        }
        r.match("GET", "/api/emby/Shows/*/Episodes")?.let { (sid) ->
            if (item(sid).type != "Series") throw HttpErr(404, "not_found", "That series wasn't found.")
            var eps = st.episodesOf(sid)
            r.q["SeasonId"]?.ifBlank { null }?.let { s -> eps = eps.filter { it.seasonId == s } }
            r.q["AdjacentTo"]?.ifBlank { null }?.let { a ->
                val i = eps.indexOfFirst { it.id == a }
                eps = if (i < 0) emptyList() else eps.subList(maxOf(0, i - 1), minOf(eps.size, i + 2))
            }
            val start = r.int("StartIndex") ?: 0
            return list(eps.drop(start).take(r.int("Limit") ?: eps.size), eps.size)
        }
        r.match("POST", "/api/emby/Users/*/PlayedItems/*")?.let { (uid, id) -> checkUser(uid); return played(id, true) }
        r.match("DELETE", "/api/emby/Users/*/PlayedItems/*")?.let { (uid, id) -> checkUser(uid); return played(id, false) }
        r.match("POST", "/api/emby/Items/*/PlaybackInfo")?.let { (id) -> return playbackInfo(item(id)) }
        r.match("POST", "/api/emby/Sessions/Playing")?.let { return report("Playing") }
        r.match("POST", "/api/emby/Sessions/Playing/Progress")?.let { return report("Progress") }
        r.match("POST", "/api/emby/Sessions/Playing/Stopped")?.let { return report("Stopped") }
        r.match("DELETE", "/api/emby/Videos/ActiveEncodings")?.let {
            st.activeEncodings.remove(r.q["PlaySessionId"].orEmpty())
            return Resp.empty()
        }
        // The text served here is generated per stream, not read from the item's real subtitles as
        // Emby does.
        r.match("GET", "/api/emby/Videos/*/*/Subtitles/*/*/Stream.vtt")?.let { (id, src, idx) -> return StubMedia.subtitle(st, item(id), src, idx, r) }
        throw HttpErr(404, "not_found", "No such endpoint: ${r.method} ${r.path}")
    }

    /** Items matching the query's filters, before sorting and paging. */
    private fun filtered(): List<ItemRec> {
        val types = r.list("IncludeItemTypes").map { it.lowercase() }
        val parent = r.q["ParentId"]?.ifBlank { null }
        val recursive = r.q["Recursive"].toBoolean()
        var l: List<ItemRec> = if (parent == null && !recursive && types.isEmpty()) st.libraries else st.items.values.toList()
        if (types.isNotEmpty()) l = l.filter { it.type.lowercase() in types }
        if (parent != null) l = l.filter { if (recursive) st.isUnder(it.id, parent) else it.parentId == parent }
        val genres = r.list("Genres", '|').flatMap { it.split(',') }.map { it.trim() }.filter { it.isNotEmpty() }
        if (genres.isNotEmpty()) l = l.filter { it.genres.any { g -> genres.any { x -> x.equals(g, true) } } }
        val years = r.list("Years").mapNotNull { it.toIntOrNull() }
        if (years.isNotEmpty()) l = l.filter { it.year in years }
        r.q["MinCommunityRating"]?.toDoubleOrNull()?.let { m -> l = l.filter { (it.rating ?: 0.0) >= m } }
        r.q["SearchTerm"]?.trim()?.ifBlank { null }?.let { t -> l = l.filter { it.name.contains(t, true) } }
        r.q["NameStartsWith"]?.ifBlank { null }?.let { t -> l = l.filter { it.name.removePrefix("The ").startsWith(t, true) || it.name.startsWith(t, true) } }
        r.q["HasOfficialRating"]?.let { h -> l = l.filter { (it.officialRating != null) == h.toBoolean() } }
        return l
    }

    private fun items(): Resp {
        var l = filtered()
        val desc = r.q["SortOrder"]?.startsWith("Desc", true) == true
        val sorts = r.list("SortBy")
        if (sorts.any { it.equals("Random", true) }) l = l.shuffled()
        else if (sorts.isNotEmpty()) {
            val cmp = sorts.map { s ->
                when (s.lowercase()) {
                    "datecreated" -> compareBy<ItemRec> { it.dateCreated }
                    "productionyear", "premieredate" -> compareBy { it.year ?: 0 }
                    "communityrating" -> compareBy { it.rating ?: 0.0 }
                    else -> compareBy { it.name.removePrefix("The ").lowercase() }
                }
            }.reduce { a, b -> a.then(b) }
            l = l.sortedWith(if (desc) cmp.reversed() else cmp)
        }
        val start = r.int("StartIndex") ?: 0
        return list(l.drop(start).take(r.int("Limit") ?: l.size), l.size)
    }

    private fun played(id: String, on: Boolean): Resp {
        val it = item(id)
        val targets = if (it.type == "Series") st.episodesOf(id) else if (it.type == "Season") st.children(id) else listOf(it)
        targets.forEach { t ->
            val d = st.ud(u, t.id)
            d.played = on; d.position = 0
            if (on) { d.playCount++; d.lastPlayed = System.currentTimeMillis() }
        }
        return Resp.json(st.userDataJson(it, u))
    }

    private fun report(kind: String): Resp {
        val b = r.json()
        st.reports.add(Report(kind, b))
        val it = st.item(b.optString("ItemId")) ?: return Resp.empty()
        if (!it.playable || !b.has("PositionTicks")) return Resp.empty()
        val pos = b.optLong("PositionTicks")
        val d = st.ud(u, it.id)
        d.lastPlayed = System.currentTimeMillis()
        val pct = if (it.runTimeTicks > 0) pos * 100.0 / it.runTimeTicks else 0.0
        when {
            pct >= st.playedPercent -> if (kind == "Stopped") { d.played = true; d.playCount++; d.position = 0 } else d.position = pos
            pct < st.minResumePercent -> if (kind == "Stopped") d.position = 0 else d.position = pos
            else -> { d.position = pos; if (kind == "Stopped") d.played = false }
        }
        if (kind == "Stopped") b.optString("PlaySessionId").takeIf { it.isNotEmpty() }?.let { st.activeEncodings.remove(it) }
        return Resp.empty()
    }

    /**
     * Direct play when the source's video codec is one the DeviceProfile lists (its
     * DirectPlayProfiles, else its TranscodingProfiles), its audio codec too, its bitrate fits
     * MaxStreamingBitrate, no subtitle stream is asked for and the audio needs no change;
     * otherwise a TranscodingUrl to master.m3u8.
     */
    private fun playbackInfo(it: ItemRec): Resp {
        if (!it.playable || it.sources.isEmpty()) throw HttpErr(400, "not_playable", "That item can't be played.")
        val b = r.json()
        val dp = b.optJSONObject("DeviceProfile") ?: JSONObject()
        val max = r.int("MaxStreamingBitrate") ?: b.optInt("MaxStreamingBitrate", 0).takeIf { it > 0 }
            ?: dp.optInt("MaxStreamingBitrate", 0).takeIf { it > 0 } ?: Int.MAX_VALUE
        fun codecs(arr: JSONArray?, key: String) = (0 until (arr?.length() ?: 0)).flatMap { i ->
            arr!!.getJSONObject(i).optString(key).split(',').map { c -> c.trim().lowercase() }.filter { c -> c.isNotEmpty() }
        }.toSet()
        val direct = dp.optJSONArray("DirectPlayProfiles")?.takeIf { a -> a.length() > 0 } ?: dp.optJSONArray("TranscodingProfiles")
        val vCodecs = codecs(direct, "VideoCodec")
        val aCodecs = codecs(direct, "AudioCodec")
        val msid = r.q["MediaSourceId"]?.ifBlank { null }
        val sources = if (msid != null) it.sources.filter { s -> s.id == msid }.ifEmpty { throw HttpErr(404, "not_found", "That version wasn't found.") } else it.sources
        val audioIdx = r.int("AudioStreamIndex") ?: b.optInt("AudioStreamIndex", -1).takeIf { i -> i >= 0 }
        val subIdx = r.int("SubtitleStreamIndex") ?: b.optInt("SubtitleStreamIndex", -1).takeIf { i -> i >= 0 }
        if (audioIdx != null && (audioIdx < 1 || audioIdx > it.audio.size)) throw HttpErr(400, "invalid_stream", "No audio stream $audioIdx.")
        if (subIdx != null && it.subAt(subIdx) == null) throw HttpErr(400, "invalid_stream", "No subtitle stream $subIdx.")
        val copyAudio = r.q["AllowAudioStreamCopy"] != "false" && b.optBoolean("AllowAudioStreamCopy", true)
        val token = st.mediaToken(session)
        val playSession = st.newId().replace("-", "")
        val out = sources.map { s ->
            val audio = it.audio[(audioIdx ?: 1) - 1]
            val reasons = buildList {
                if (vCodecs.isNotEmpty() && s.codec !in vCodecs) add("VideoCodecNotSupported")
                if (aCodecs.isNotEmpty() && audio.codec !in aCodecs) add("AudioCodecNotSupported")
                if (s.bitrate > max) add("ContainerBitrateExceedsLimit")
                if (subIdx != null) add("SubtitleCodecNotSupported")
                if (audioIdx != null && audioIdx != 1 && !copyAudio) add("AudioIsExternal")
            }
            val o = st.sourceJson(it, s).put("SupportsDirectPlay", reasons.isEmpty()).put("SupportsDirectStream", reasons.isEmpty())
                .put("DefaultAudioStreamIndex", audioIdx ?: 1)
            subIdx?.let { i -> o.put("DefaultSubtitleStreamIndex", i) }
            val q = "MediaSourceId=${s.id}&PlaySessionId=$playSession&api_key=$token&DeviceId=${r.q["DeviceId"] ?: "phone"}"
            if (reasons.isEmpty()) {
                o.put("DirectStreamUrl", "/videos/${it.id}/stream?Static=true&$q")
            } else {
                val bitrate = minOf(s.bitrate, max)
                val sub = subIdx?.let { i -> "&SubtitleStreamIndex=$i&SubtitleMethod=" + if (it.subAt(i)!!.codec == "pgssub") "Encode" else "Hls" } ?: ""
                o.put("TranscodingUrl", "/videos/${it.id}/master.m3u8?$q&VideoCodec=h264&AudioCodec=aac&VideoBitrate=$bitrate" +
                    "&AudioStreamIndex=${audioIdx ?: 1}$sub&SegmentLength=6&TranscodeReasons=${reasons.joinToString(",")}")
                    .put("TranscodingSubProtocol", "hls").put("TranscodingContainer", "ts")
                if (s == sources.first()) st.activeEncodings[playSession] = it.id
            }
            o
        }
        return Resp.json(JSONObject().put("PlaySessionId", playSession).put("MediaSources", jarr(out)))
    }
}
