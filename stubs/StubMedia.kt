// Stand-in for the WePlay media host (PlaybackToken.serverUrl / User.serverUrl): the static
// stream (a generated WAV tone), HLS master/media playlists with WebVTT subtitle renditions and
// silent MP3 segments, subtitle Stream.vtt, `index.bif` trickplay, placeholder PNG images and
// avatars, and download files with Range (206/416) and token checks (api_key, X-Emby-Token,
// Bearer, or a download grant). All bytes are made here; nothing is read from disk.
package mv.weplay.stub

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.sin

internal class StubMedia(private val st: StubState, private val r: Req) {
    private val s = r.segs.let { if (it.firstOrNull().equals("emby", true)) it.drop(1) else it }
    private fun at(i: Int, v: String) = s.getOrNull(i).equals(v, true)

    fun handle(): Resp {
        if (r.method != "GET" && r.method != "HEAD") return Resp.err(405, "method_not_allowed", "Only GET here.")
        if (s.size == 2 && at(0, "avatars") && s[1].endsWith(".png")) {
            val key = s[1].removeSuffix(".png")
            if (!key.matches(Regex("[a-z]+_\\d{1,2}"))) return notFound()
            return png(256, 256, color(key))
        }
        // The release's package (apkUrl): bytes named after the release stand in for the APK.
        if (s.size == 2 && at(0, "apk")) {
            return Resp(200, "application/vnd.android.package-archive", synchronized(st) { "WePlay ${st.releaseVersionName}" }.toByteArray())
        }
        if (s.size >= 4 && (at(0, "Items") || at(0, "Persons")) && at(2, "Images")) {
            val known = synchronized(st) { if (at(0, "Items")) st.item(s[1]) != null else st.people.any { it.id.toString() == s[1] } }
            if (!known) return notFound()
            val w = (r.int("maxWidth") ?: r.int("width") ?: 400).coerceIn(1, 1280)
            val h = when (s[3].lowercase()) { "backdrop", "thumb" -> w * 9 / 16; "logo" -> w / 4; else -> w * 3 / 2 }.coerceAtLeast(1)
            // Any image type of a known item or person gives a solid PNG in a colour derived from
            // the id and type, where Emby serves the stored image and answers 404 for a type the
            // item lacks.
            return png(w, h, color(s[1] + s[3]))
        }
        if (s.size == 4 && at(0, "Items") && at(2, "Download")) return download(s[1], s[3])
        if (s.size < 3 || !at(0, "Videos")) return notFound()
        val it = synchronized(st) { st.item(s[1]) } ?: return notFound()
        val name = s[2].lowercase()
        return when {
            s.size == 3 && name == "index.bif" -> Resp(200, "application/octet-stream", bif(it))
            // Every item streams the same generated 8-second WAV tone rather than the item's own
            // file, as Emby's static stream would.
            s.size == 3 && name.startsWith("stream") -> { auth(); if (synchronized(st) { st.failMedia-- > 0 }) Resp.err(503, "unavailable", "Try again.")
                else if (synchronized(st) { st.brokenMedia-- > 0 }) Resp(200, "audio/wav", ByteArray(4096)) else ranged(wav(8), "audio/wav") }
            s.size == 3 && name == "master.m3u8" -> { auth(); Resp.text(master(it), M3U8) }
            s.size == 3 && name == "main.m3u8" -> { auth(); Resp.text(mediaPlaylist(it), M3U8) }
            s.size == 3 && name == "subtitles.m3u8" -> { auth(); Resp.text(subtitlePlaylist(it), M3U8) }
            // Each HLS segment is silent MP3 audio of about 6 s, although PlaybackInfo advertises
            // a ts container with h264 and aac as Emby does; Emby's segments carry the transcoded
            // video.
            s.size == 4 && name == "hls" && s[3].endsWith(".mp3") -> { auth(); Resp(200, "audio/mpeg", mp3(SEGMENT_S)) }
            (s.size == 6 || s.size == 7) && at(3, "Subtitles") && s.last().startsWith("Stream.", true) -> { auth(); subtitle(st, it, s[2], s[4], r) }
            else -> notFound()
        }
    }

    private fun notFound() = Resp.err(404, "not_found", "Not found.")

    /** The media token from api_key, X-Emby-Token or Authorization (Bearer), of a signed-in, active account. */
    private fun auth() {
        val t = r.q["api_key"] ?: r.header("X-Emby-Token")
            ?: r.header("Authorization")?.removePrefix("Bearer ")?.trim()
        synchronized(st) { active(t?.let { tokenAccount(it) }, "A valid token is required.") }
    }

    /** The account whose session holds media [token]; none once that session signed out. */
    private fun tokenAccount(token: String) = st.mediaTokens[token]?.let { st.sessions[it]?.account }

    /** 401 without an [account], 403 account_disabled (as the broker says it) once it has lapsed. */
    private fun active(account: String?, refusal: String) {
        val a = account?.let { st.accounts[it] } ?: throw HttpErr(401, "unauthorized", refusal)
        if (!a.active) throw HttpErr(403, "account_disabled", a.disabledMessage.ifBlank { "Your subscription has expired." })
    }

    private fun download(id: String, variant: String): Resp {
        synchronized(st) {
            val g = r.q["grant"]?.let { st.grants[it] }
            val account = if (g != null) g.account.takeIf { g.itemId == id && g.variant == variant && g.expiresAt > System.currentTimeMillis() }
            else r.q["api_key"]?.let { tokenAccount(it) }
            active(account, "This download link is no longer valid.")
            if (st.item(id)?.playable != true) return notFound()
        }
        return ranged(wav(variantSeconds(variant)), "audio/wav")
    }

    /** 206 for a satisfiable `Range`, 416 with `bytes * /total` past the end, else 200. */
    private fun ranged(data: ByteArray, type: String): Resp {
        val total = data.size
        val range = r.header("Range")?.removePrefix("bytes=")?.substringBefore(',')
            ?: return Resp(200, type, data, mapOf("Accept-Ranges" to "bytes"))
        val a = range.substringBefore('-').trim()
        val b = range.substringAfter('-', "").trim()
        val (from, to) = if (a.isEmpty()) (total - (b.toIntOrNull() ?: 0)).coerceAtLeast(0) to total - 1
        else (a.toLongOrNull()?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: 0) to (b.toIntOrNull()?.coerceAtMost(total - 1) ?: (total - 1))
        if (from >= total || from > to) return Resp(416, type, ByteArray(0), mapOf("Content-Range" to "bytes */$total"))
        return Resp(206, type, data.copyOfRange(from, to + 1), mapOf("Content-Range" to "bytes $from-$to/$total", "Accept-Ranges" to "bytes"))
    }

    private fun query(drop: Set<String> = emptySet(), extra: String = "") =
        (r.rawQuery.orEmpty().split('&').filter { p -> p.isNotEmpty() && p.substringBefore('=').lowercase() !in drop } + extra).filter { it.isNotEmpty() }.joinToString("&")

    private fun master(it: ItemRec): String {
        val hls = r.q["SubtitleMethod"].equals("Hls", true)
        val wanted = (r.list("SubtitleStreamIndexes").mapNotNull { x -> x.toIntOrNull() } + listOfNotNull(r.int("SubtitleStreamIndex"))).distinct()
            .filter { i -> hls && it.subAt(i)?.let { sb -> sb.codec != "pgssub" } == true }
        val sb = StringBuilder("#EXTM3U\n")
        for (i in wanted) {
            val sub = it.subAt(i)!!
            val def = if (i == r.int("SubtitleStreamIndex")) "YES" else "NO"
            sb.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"${StubState.langName(sub.lang)}${if (sub.forced) " Forced" else ""}\"," +
                "LANGUAGE=\"${sub.lang}\",DEFAULT=$def,AUTOSELECT=YES,FORCED=${if (sub.forced) "YES" else "NO"}," +
                "URI=\"subtitles.m3u8?${query(setOf("currentsubtitlestreamindex"), "CurrentSubtitleStreamIndex=$i")}\"\n")
        }
        val bw = r.int("VideoBitrate") ?: 8_000_000
        sb.append("#EXT-X-STREAM-INF:BANDWIDTH=$bw,AVERAGE-BANDWIDTH=$bw,CODECS=\"mp4a.40.34\"")
        if (wanted.isNotEmpty()) sb.append(",SUBTITLES=\"subs\"")
        return sb.append("\nmain.m3u8?${query()}\n").toString()
    }

    private fun segments(it: ItemRec, lenS: Int) = ((it.runTimeTicks / 10_000_000 + lenS - 1) / lenS).toInt().coerceAtLeast(1)

    private fun mediaPlaylist(it: ItemRec): String {
        val n = segments(it, SEGMENT_S)
        val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_S\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
        val q = query()
        for (i in 0 until n) sb.append("#EXTINF:$SEGMENT_S.000000, nodesc\nhls/$i.mp3?$q\n")
        return sb.append("#EXT-X-ENDLIST\n").toString()
    }

    private fun subtitlePlaylist(it: ItemRec): String {
        val idx = r.int("CurrentSubtitleStreamIndex")?.takeIf { i -> it.subAt(i) != null } ?: throw HttpErr(404, "not_found", "No such subtitle stream.")
        val src = r.q["MediaSourceId"] ?: it.sources.first().id
        val n = segments(it, SUB_SEGMENT_S)
        val sb = StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:$SUB_SEGMENT_S\n#EXT-X-VERSION:3\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
        val tok = r.q["api_key"].orEmpty()
        for (i in 0 until n) {
            val start = i * SUB_SEGMENT_S * 10_000_000L
            sb.append("#EXTINF:$SUB_SEGMENT_S.000000,\n$src/Subtitles/$idx/$start/Stream.vtt?EndPositionTicks=${start + SUB_SEGMENT_S * 10_000_000L}&api_key=$tok\n")
        }
        return sb.append("#EXT-X-ENDLIST\n").toString()
    }

    companion object {
        private const val M3U8 = "application/vnd.apple.mpegurl"
        private const val SEGMENT_S = 6
        private const val SUB_SEGMENT_S = 60
        private const val RATE = 8000

        /** A text subtitle stream [idx] of [src] as WebVTT, from the path's start ticks to EndPositionTicks. */
        fun subtitle(st: StubState, it: ItemRec, src: String, idx: String, r: Req): Resp {
            if (it.sources.none { s -> s.id == src }) throw HttpErr(404, "not_found", "No such media source.")
            val sub = idx.toIntOrNull()?.let { i -> it.subAt(i) } ?: throw HttpErr(404, "not_found", "No such subtitle stream.")
            if (sub.codec == "pgssub") throw HttpErr(400, "not_text", "That subtitle stream is an image stream.")
            val start = r.segs.getOrNull(r.segs.size - 2)?.toLongOrNull() ?: 0L
            val end = r.q["EndPositionTicks"]?.toLongOrNull() ?: it.runTimeTicks
            // Cues read as the language name plus a running line number, whatever the item's real
            // subtitle content.
            return Resp.text(vtt(it, sub.lang, sub.forced, start, end, 0), "text/vtt; charset=utf-8")
        }

        /** Cues every 4 s lasting 3 s (forced: every 10th) between the ticks, shifted by [offsetMs]. */
        fun vtt(it: ItemRec, lang: String, forced: Boolean, startTicks: Long, endTicks: Long, offsetMs: Long): String {
            val sb = StringBuilder("WEBVTT\n\n")
            val step = if (forced) 40_000L else 4_000L
            var t = (startTicks / 10_000 + step - 1) / step * step
            while (t < endTicks / 10_000 && t < it.runTimeTicks / 10_000) {
                val a = (t + offsetMs).coerceAtLeast(0)
                sb.append("${ts(a)} --> ${ts(a + 3000)}\n${StubState.langName(lang)}${if (forced) " (forced)" else ""} line ${t / step + 1}\n\n")
                t += step
            }
            return sb.toString()
        }

        fun cueCount(it: ItemRec, forced: Boolean) = (it.runTimeTicks / 10_000 / (if (forced) 40_000 else 4_000)).toInt()

        private fun ts(ms: Long) = "%02d:%02d:%02d.%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)

        fun variantSeconds(v: String) = when (v) { "1080p" -> 6; "720p" -> 4; else -> 8 }
        fun wavSize(seconds: Int): Long = 44L + seconds * RATE * 2

        /** 16-bit mono PCM WAV, a quiet 440 Hz tone. */
        fun wav(seconds: Int): ByteArray {
            val n = seconds * RATE
            val out = java.nio.ByteBuffer.allocate(44 + n * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            out.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
            for (i in 0 until n) out.putShort((3000 * sin(2 * Math.PI * 440 * i / RATE)).toInt().toShort())
            return out.array()
        }

        /** Silent MPEG-1 Layer III frames (128 kb/s, 44.1 kHz, mono), about [seconds] long. */
        fun mp3(seconds: Int): ByteArray {
            val frames = (seconds * 44100 + 1151) / 1152
            val frame = ByteArray(417).also { f -> f[0] = 0xFF.toByte(); f[1] = 0xFB.toByte(); f[2] = 0x90.toByte(); f[3] = 0xC0.toByte() }
            val out = ByteArrayOutputStream(frames * 417)
            repeat(frames) { out.write(frame) }
            return out.toByteArray()
        }

        private fun color(key: String): Int = (key.hashCode() and 0x7F7F7F) or 0x202020

        /** A solid [w]x[h] RGB PNG. */
        fun pngBytes(w: Int, h: Int, rgb: Int): ByteArray {
            val row = ByteArray(1 + w * 3)
            for (x in 0 until w) { row[1 + x * 3] = (rgb shr 16).toByte(); row[2 + x * 3] = (rgb shr 8).toByte(); row[3 + x * 3] = rgb.toByte() }
            val raw = ByteArrayOutputStream().apply { repeat(h) { write(row) } }.toByteArray()
            val def = Deflater(); def.setInput(raw); def.finish()
            val z = ByteArrayOutputStream(); val buf = ByteArray(8192)
            while (!def.finished()) z.write(buf, 0, def.deflate(buf))
            def.end()
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            fun chunk(type: String, data: ByteArray) {
                val be = { v: Int -> byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte()) }
                out.write(be(data.size)); out.write(type.toByteArray()); out.write(data)
                val crc = CRC32(); crc.update(type.toByteArray()); crc.update(data); out.write(be(crc.value.toInt()))
            }
            val ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array()
            chunk("IHDR", ihdr); chunk("IDAT", z.toByteArray()); chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }

        private fun png(w: Int, h: Int, rgb: Int) = Resp(200, "image/png", pngBytes(w, h, rgb), mapOf("Cache-Control" to "max-age=86400"))

        /** BIF: magic, frame count at 12, interval (10 s) at 16, index from 64, then one PNG per frame. */
        fun bif(it: ItemRec): ByteArray {
            val count = (it.runTimeTicks / 100_000_000).toInt().coerceIn(1, 1000)
            val frames = (0 until count).map { i -> pngBytes(32, 18, color("${it.id}#$i")) }
            val head = java.nio.ByteBuffer.allocate(64 + (count + 1) * 8).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            head.put(byteArrayOf(0x89.toByte(), 'B'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 13, 10, 26, 10))
            head.putInt(8, 0).putInt(12, count).putInt(16, 10_000)
            var off = 64 + (count + 1) * 8
            head.position(64)
            frames.forEachIndexed { i, f -> head.putInt(i).putInt(off); off += f.size }
            head.putInt(-1).putInt(off)
            val out = ByteArrayOutputStream(off)
            out.write(head.array()); frames.forEach { f -> out.write(f) }
            return out.toByteArray()
        }
    }
}
