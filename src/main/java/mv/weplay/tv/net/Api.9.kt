package mv.weplay.tv.net

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class Api(private val store: TokenStore, private val http: OkHttpClient = newPlayerHttpClient(), baseUrlOverride: String? = null) {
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

    /** Load the trickplay thumbnail manifest for an item on the IO dispatcher. */
    suspend fun trickplay(serverUrl: String, itemId: String): Trickplay? =
        withContext(Dispatchers.IO, trickplayBlock(serverUrl, itemId, this))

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
                    val codec = stream.optString("Codec").lowercase()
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
                                    ?: stream.optString("DisplayTitle").takeIf { it.isNotBlank() }
                                    ?: stream.optString("DisplayLanguage").takeIf { it.isNotBlank() }
                                    ?: stream.optString("Language").takeIf { it.isNotBlank() }
                                    ?: "Track ${stream.optInt("Index")}",
                            language = stream.optString("Language").takeIf { it.isNotBlank() },
                            isForced = stream.optBoolean("IsForced", false),
                            isImageBased = isImage && !isText,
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
                                    ?: stream.optString("DisplayTitle").takeIf { it.isNotBlank() }
                                    ?: listOfNotNull(
                                        stream.optString("DisplayLanguage").takeIf { it.isNotBlank() } ?: stream.optString("Language").takeIf { it.isNotBlank() },
                                        stream.optString("Codec").takeIf { it.isNotBlank() }?.uppercase(),
                                        if (channels > 0) "${channels}ch" else null,
                                    ).joinToString(" ")
                                        .takeIf { it.isNotBlank() }
                                    ?: "Audio ${stream.optInt("Index")}",
                            language = stream.optString("Language").takeIf { it.isNotBlank() },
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
