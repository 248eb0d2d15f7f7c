package mv.weplay.tv.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class Api {
    private val client = OkHttpClient()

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
            defaultAudioStreamIndex = defaultAudioStreamIndex,
            captionTracks = captionTracks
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
                .header("Authorization", "Bearer ${token.jellyfinAccessToken}")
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

}
