package mv.weplay.tv.net

import java.time.OffsetDateTime
import kotlinx.coroutines.delay

/**
 * Follow Emby HLS *subtitle pieces* directly.
 *
 * The master playlist points at a subtitle.m3u8 whose pieces are listed explicitly,
 * which gives deterministic cue timing (position + #EXTINF).
 *
 * Pure string parsing here; fetching is driven by [followSubtitlePieces].
 */
object HlsSubtitles {

    /**
     * Times are milliseconds. startMs is either an epoch value or an offset from the playlist
     * start, depending on whether parsePlaylist found an anchor.
     */
    data class Piece(
        val url: String,      // absolute
        val startMs: Long,    // cumulative #EXTINF start
        val durMs: Long,
    ) {
        val endMs get() = startMs + durMs
    }

    /**
     * From the master playlist, map STREAM-INF order → absolute URL of the playlist
     * that follows each #EXT-X-STREAM-INF line.
     */
    fun parseMaster(master: String, baseUrl: String): Map<Int, String> {
        val out = HashMap<Int, String>()
        // The key is the entry's position among STREAM-INF entries, starting at 0, not a line
        // index. This is what followSubtitlePieces looks up by streamIndex.
        var subs = 0
        var expectUri = false
        master.lineSequence().forEach { ln ->
            when {
                ln.startsWith("#EXT-X-STREAM-INF") -> expectUri = true
                // Other tags between STREAM-INF and its URI are skipped, and the URI is still
                // expected.
                expectUri && ln.startsWith("#") -> {}
                expectUri -> {
                    expectUri = false
                    out[subs++] = absUrl(ln.trim(), baseUrl)!!
                }
            }
        }
        return out
    }

    /**
     * Parse a subtitle.m3u8 into explicit pieces. startMs is wall-clock from the
     * START-DATE of an "#EXT-X-DATERANGE" line when it is a valid anchor, else the
     * cumulative sum of #EXTINF durations. The next non-comment line is the URI.
     */
    fun parsePlaylist(text: String, baseUrl: String): List<Piece> {
        val pieces = ArrayList<Piece>()
        var cum = 0L
        var wall: Long? = null
        var pendingDur: Long? = null
        for (raw in text.lineSequence()) {
            val ln = raw.trim()
            when {
                ln.startsWith("#EXT-X-DATERANGE") -> {
                    // Only honour the wall-clock anchor when it's a real epoch start;
                    // a negative X-AV-OFFSET-MS or a pre-2001 date is not an anchor,
                    // so timing falls back to cumulative instead.
                    val avOffset = Regex("X-AV-OFFSET-MS=\"([\\d.]+)\"").find(ln)?.groupValues?.get(1)?.toDoubleOrNull()
                    val s = Regex("START-DATE=\"([^\"]+)\"").find(ln)?.groupValues?.get(1)
                    val startMs = s?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
                    val hasEnv = Regex("CLASS=\"APPLE-TIMED-ID3\"").containsMatchIn(ln) ||
                        Regex("CLASS=\"PLAYER-COMMANDS\"").containsMatchIn(ln)
                    val validAnchor = startMs != null && startMs > 1_000_000_000_000L && (
                        hasEnv || avOffset == null || avOffset >= 0.0)
                    if (validAnchor) wall = startMs
                }
                ln.startsWith("#EXTINF:") -> {
                    // For example, "#EXTINF:6.006," gives 6006 ms. A non-numeric duration yields
                    // null, so the URI that follows creates no piece.
                    pendingDur = ln.substringAfter(":").substringBefore(",").toDoubleOrNull()?.times(1000)?.toLong()
                }
                // Only a URI preceded by a parsed #EXTINF becomes a piece. Clearing pendingDur
                // afterwards drops any stray URIs.
                pendingDur != null && ln.isNotEmpty() && !ln.startsWith("#") -> {
                    val start = wall ?: cum
                    val dur = pendingDur!!
                    absUrl(ln, baseUrl)?.let { pieces += Piece(it, start, dur) }
                    cum += dur
                    // Once anchored at T, 6000 ms pieces start at T, T+6000 and T+12000. A later
                    // valid DATERANGE re-anchors the next piece.
                    wall = wall?.let { it + dur } // advance epoch by duration
                    pendingDur = null
                }
            }
        }
        return pieces
    }

    /**
     * Append cues from a piece's webvtt, de-duplicating overlapping boundary cues by
     * (start|text). Returns the new merged list (Compose-friendly immutable replace).
     */
    fun merge(existing: List<SubCue>, vtt: String): List<SubCue> {
        val incoming = CueEngine.parseVtt(vtt)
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

    private fun absUrl(u: String, baseUrl: String): String? {
        if (u.isEmpty()) return null
        // A URI starting with "http" is kept as it is. Otherwise base and URI are joined by
        // exactly one slash.
        return if (u.startsWith("http")) u else baseUrl.trimEnd('/') + "/" + u.trimStart('/')
    }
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
