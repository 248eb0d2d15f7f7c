package mv.weplay.tv.net

import java.time.OffsetDateTime
import kotlinx.coroutines.delay
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Helpers for loading subtitles delivered as segmented HLS VTT playlists and merging their cues.
 *
 * The master playlist points at a subtitle.m3u8 whose pieces are listed explicitly,
 * which gives deterministic cue timing (position + #EXTINF).
 *
 * Pure string parsing here; fetching is driven by [followSubtitlePieces].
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

    /**
     * A timed subtitle segment: absolute playback-ms range + the VTT file URL covering it.
     * startMs is either an epoch value or an offset from the playlist start, depending on whether
     * parsePlaylist found an anchor.
     */
    data class Piece(val startMs: Long, val endMs: Long, val url: String)

    /**
     * Parse an *event* VTT subtitle playlist into ordered segments with cumulative playback times,
     * starting at 0 and advancing by each EXTINF duration. startMs is wall-clock from the
     * START-DATE of an "#EXT-X-DATERANGE" line when it is a valid anchor, else the cumulative sum.
     */
    fun parsePlaylist(text: String, playlistUrl: String): List<Piece> {
        val base = playlistUrl.toHttpUrlOrNull() ?: return emptyList()
        val out = ArrayList<Piece>()
        var startMs = 0L
        var wall: Long? = null
        var pendingLenMs: Long? = null
        for (rawLine in text.lines()) {
            val line = rawLine.trim()
            when {
                line.startsWith("#EXT-X-DATERANGE") -> {
                    // Only honour the wall-clock anchor when it's a real epoch start;
                    // a negative X-AV-OFFSET-MS or a pre-2001 date is not an anchor,
                    // so timing falls back to cumulative instead.
                    val avOffset = Regex("X-AV-OFFSET-MS=\"([-\\d.]+)\"").find(line)?.groupValues?.get(1)?.toDoubleOrNull()
                    val s = Regex("START-DATE=\"([^\"]+)\"").find(line)?.groupValues?.get(1)
                    val anchorMs = s?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
                    val hasEnv = Regex("CLASS=\"APPLE-TIMED-ID3\"").containsMatchIn(line) ||
                        Regex("CLASS=\"PLAYER-COMMANDS\"").containsMatchIn(line)
                    val validAnchor = anchorMs != null && anchorMs > 1_000_000_000_000L && (
                        hasEnv || avOffset == null || avOffset >= 0.0)
                    if (validAnchor) wall = anchorMs
                }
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
                    val start = wall ?: startMs
                    // An unresolvable URI still advances startMs, so later pieces keep their
                    // timing.
                    if (url != null) out.add(Piece(start, start + lenMs, url.toString()))
                    startMs += lenMs
                    // Once anchored at T, 6000 ms pieces start at T, T+6000 and T+12000. A later
                    // valid DATERANGE re-anchors the next piece.
                    wall = wall?.let { it + lenMs } // advance epoch by duration
                }
            }
        }
        return out
    }

    /**
     * Append cues from a piece's webvtt, de-duplicating overlapping boundary cues by
     * (start|text). Returns the new merged list (Compose-friendly immutable replace).
     */
    fun merge(existing: List<SubCue>, vtt: String): List<SubCue> {
        val incoming = Vtt.parse(vtt)
        if (incoming.isEmpty()) return existing
        // Cues count as duplicates when start and text match, whatever their end time.
        val seen = existing.mapTo(HashSet()) { "${it.startMs}|${it.text}" }
        val add = incoming.filter { "${it.startMs}|${it.text}" !in seen }
        // Returning the same instance lets the caller detect "nothing new" by reference.
        if (add.isEmpty()) return existing
        return (existing + add).sortedBy { it.startMs }
    }

    /** Piece start rounded down to a whole second. */
    fun pieceOffsetMs(piece: Piece): Long = (piece.startMs / 1000) * 1000
}

/**
 * Resolve the subtitle playlist for [streamIndex] from the master playlist, then keep
 * loading the pieces around the current playback position, reporting the merged cues
 * through [onCues]. Failed pieces are retried after 2 s; the window is polled every second.
 */
suspend fun followSubtitlePieces(
    api: Api,
    masterUrl: String,
    streamIndex: Int,
    positionMs: () -> Long,
    onCues: (List<SubCue>) -> Unit,
) {
    // A failed fetch or an unknown stream index ends quietly without reporting any cues.
    val master = api.fetchStreamText(masterUrl) ?: return
    val subUrl = HlsSubtitles.parseMaster(master, masterUrl)[streamIndex] ?: return
    val playlist = api.fetchStreamText(subUrl) ?: return
    val pieces = HlsSubtitles.parsePlaylist(playlist, subUrl)
    if (pieces.isEmpty()) return
    var cues: List<SubCue> = emptyList()
    val loaded = HashSet<String>()
    val retryAt = HashMap<String, Long>()
    // Reporting the empty list first clears any earlier cues before the first piece arrives.
    onCues(cues)
    while (true) {
        val pos = positionMs()
        val now = System.currentTimeMillis()
        // Pieces from 12 s behind to 30 s ahead of the playback position.
        val window = pieces.filter { it.endMs > pos - 12_000 && it.startMs < pos + 30_000 }
        for (piece in window) {
            if (piece.url in loaded) continue
            // Loaded pieces are never fetched again. Failed ones wait until their retry time.
            if ((retryAt[piece.url] ?: 0L) > now) continue
            val vtt = api.fetchStreamText(piece.url)
            if (vtt == null) {
                retryAt[piece.url] = System.currentTimeMillis() + 2000
            } else {
                loaded += piece.url
                val merged = HlsSubtitles.merge(cues, vtt)
                // Listeners are only notified when the piece added at least one new cue.
                if (merged !== cues) {
                    onCues(merged)
                    cues = merged
                }
            }
        }
        delay(1000L)
    }
}
