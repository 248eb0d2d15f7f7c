package mv.weplay.tv.net

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Helpers for loading subtitles delivered as segmented HLS VTT playlists and merging their cues.
 */
object HlsSubtitles {

    /**
     * Request Hls delivery with all eligible English tracks. Returns the (possibly
     * rewritten) URL and the requested-track indexes.
     */
    fun withEnglishTracks(url: String, tracks: List<SubtitleTrackInfo>): Pair<String, List<Int>> {
        val http = url.toHttpUrlOrNull() ?: return url to emptyList()
        if (!http.encodedPath.endsWith("/master.m3u8", true)) return url to emptyList()
        val method = http.queryParameter("SubtitleMethod")
        // An absent SubtitleMethod is accepted, but any explicit non-HLS method leaves the URL
        // unchanged.
        if (method != null && !method.equals("hls", true)) return url to emptyList()
        val english = tracks.filter {
            // Burned-in tracks and ASS/SSA codecs are excluded. A null codec passes.
            !it.burnIn && isEnglishLanguage(it.language) &&
                it.codec?.lowercase() !in setOf("ass", "ssa")
        }
        if (english.isEmpty()) return url to emptyList()
        val indexes = english.map { it.index }
        // Falls back to the first eligible track when no default is picked.
        val defaultIndex = pickDefaultSubtitle(english, "on") ?: indexes.first()
        // setQueryParameter replaces existing values, so rewriting an already rewritten URL yields
        // the same query. Example: tracks 2 and 5 give SubtitleStreamIndexes=2,5.
        val rewritten = http.newBuilder()
            .setQueryParameter("SubtitleStreamIndex", defaultIndex.toString())
            .setQueryParameter("SubtitleMethod", "Hls")
            .setQueryParameter("SubtitleStreamIndexes", indexes.joinToString(","))
            .setQueryParameter("ManifestSubtitles", "vtt")
            .build().toString()
        return rewritten to indexes
    }

    /**
     * Parse the master playlist's `#EXT-X-MEDIA:TYPE=SUBTITLES` lines into
     * `CurrentSubtitleStreamIndex -> variant playlist URL` (absolute).
     */
    fun parseMaster(master: String, masterUrl: String): Map<Int, String> {
        val base = masterUrl.toHttpUrlOrNull() ?: return emptyMap()
        val out = LinkedHashMap<Int, String>()
        for (line in master.lines()) {
            if (!line.startsWith("#EXT-X-MEDIA:")) continue
            if (!line.contains("TYPE=SUBTITLES")) continue
            val uriRaw = Regex("URI=\"([^\"]+)\"").find(line)?.groupValues?.get(1) ?: continue
            val resolved = base.resolve(uriRaw) ?: continue
            // Entries without a numeric CurrentSubtitleStreamIndex are dropped. A repeated index
            // keeps the last URL.
            val stream = resolved.queryParameter("CurrentSubtitleStreamIndex")?.toIntOrNull() ?: continue
            out[stream] = resolved.toString()
        }
        return out
    }

    /** A timed subtitle segment: absolute playback-ms range + the VTT file URL covering it. */
    data class Piece(val startMs: Long, val endMs: Long, val url: String)

    /**
     * Parse an *event* VTT subtitle playlist into ordered segments with cumulative playback times,
     * starting at 0 and advancing by each EXTINF duration.
     */
    fun parsePlaylist(text: String, playlistUrl: String): List<Piece> {
        val base = playlistUrl.toHttpUrlOrNull() ?: return emptyList()
        val out = ArrayList<Piece>()
        var startMs = 0L
        var pendingLenMs: Long? = null
        for (rawLine in text.lines()) {
            val line = rawLine.trim()
            when {
                line.startsWith("#EXTINF:") -> {
                    // Example: "#EXTINF:6.006," gives 6006 ms. An unparseable duration yields
                    // null, so the next URI is skipped.
                    pendingLenMs = line.removePrefix("#EXTINF:").substringBefore(',').trim()
                        .toDoubleOrNull()?.let { (it * 1000.0).toLong() }
                }
                line.isNotEmpty() && !line.startsWith("#") -> {
                    // A URI with no preceding EXTINF is skipped and does not advance the clock.
                    val lenMs = pendingLenMs ?: continue
                    pendingLenMs = null
                    val url = base.resolve(line)
                    // An unresolvable URI still advances startMs, so later pieces keep their
                    // timing.
                    if (url != null) out.add(Piece(startMs, startMs + lenMs, url.toString()))
                    startMs += lenMs
                }
            }
        }
        return out
    }

    /**
     * Merge a freshly-fetched piece's cues into the known set, deduped and sorted. Empty
     * piece text keeps all known cues unchanged.
     */
    fun merge(known: List<SubCue>, pieceVtt: String): List<SubCue> {
        val cues = Vtt.parse(pieceVtt)
        if (cues.isEmpty()) return known
        val seen = known.toHashSet()
        // Dedup relies on SubCue equality. The sort by startMs is stable.
        val add = cues.filter { it !in seen }
        if (add.isEmpty()) return known
        return (known + add).sortedBy { it.startMs }
    }
}
