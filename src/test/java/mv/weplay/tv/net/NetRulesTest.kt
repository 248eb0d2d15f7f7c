/*
 * Runs pure parsing and judging rules under Robolectric, so the org.json and Android classes they
 * touch have working bodies instead of the android.jar stubs that throw. Each test builds its
 * input inline, calls one helper object and checks the exact output. The only shared value is the
 * immutable `sub` fixture, and tests derive variants from it with `copy`. No test depends on
 * another's order or state.
 */
package mv.weplay.tv.net

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Rules that need no server: HLS subtitle playlists, BIF trickplay, kid ratings. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetRulesTest {
    /**
     * Base track: index 3, English, not forced. The track tests change one field per copy, so each
     * exclusion has a single cause.
     */
    private val sub = SubtitleTrackInfo(3, "English", "eng", forced = false)

    @Test
    fun hlsPlaylistsResolveRelativeUrisAndTimePiecesFromZero() {
        val master = "#EXTM3U\n" +
            "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",URI=\"subtitles.m3u8?CurrentSubtitleStreamIndex=3&a=1\"\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=1\nmain.m3u8?a=1\n"
        // The lookup key 3 matches CurrentSubtitleStreamIndex in the EXT-X-MEDIA URI. The relative
        // URI replaces the master's last path segment, keeps its own query and drops the master's
        // `?a=1`.
        val subUrl = HlsSubtitles.parseMaster(master, "http://h/emby/Videos/1/master.m3u8?a=1")[3]
        assertEquals("http://h/emby/Videos/1/subtitles.m3u8?CurrentSubtitleStreamIndex=3&a=1", subUrl)
        val pieces = HlsSubtitles.parsePlaylist(
            "#EXTM3U\n#EXTINF:6.5,\n1/Subtitles/3/0/Stream.vtt?x=1\n#EXTINF:6,\n/abs/p2.vtt\n", subUrl!!,
        )
        // Durations add up: 6.5 s gives 0..6500 and the next 6 s gives 6500..12500. A relative
        // segment resolves against the subtitle playlist's folder, while `/abs/p2.vtt` keeps only
        // the host.
        assertEquals(
            listOf(
                HlsSubtitles.Piece(0, 6500, "http://h/emby/Videos/1/1/Subtitles/3/0/Stream.vtt?x=1"),
                HlsSubtitles.Piece(6500, 12500, "http://h/abs/p2.vtt"),
            ),
            pieces,
        )
    }

    @Test
    fun hlsDateRangeAnchorsPiecesAtWallClockUnlessItsOffsetIsNegative() {
        val t = 1_767_225_600_000L // 2026-01-01T00:00:00Z
        val range = "#EXT-X-DATERANGE:ID=\"a\",START-DATE=\"2026-01-01T00:00:00Z\""
        val anchored = HlsSubtitles.parsePlaylist("#EXTM3U\n$range\n#EXTINF:6,\na.vtt\n#EXTINF:6,\nb.vtt\n", "http://h/s.m3u8")
        // Anchored at START-DATE, each 6 s piece follows the last: t..t+6000, then
        // t+6000..t+12000.
        assertEquals(listOf(t to t + 6000, t + 6000 to t + 12_000), anchored.map { it.startMs to it.endMs })
        val negative = "$range,X-AV-OFFSET-MS=\"-500\""
        val cumulative = HlsSubtitles.parsePlaylist("#EXTM3U\n$negative\n#EXTINF:6,\na.vtt\n", "http://h/s.m3u8")
        // With the negative offset the anchor is ignored and timing falls back to cumulative from
        // zero.
        assertEquals(0L, cumulative.single().startMs)
    }

    @Test
    fun hlsMergeDropsBoundaryRepeatsAndKeepsTheListWhenNothingIsNew() {
        val first = HlsSubtitles.merge(emptyList(), "WEBVTT\n\n00:00:05.000 --> 00:00:06.000\nHi\n")
        val again = HlsSubtitles.merge(first, "WEBVTT\n\n00:00:05.000 --> 00:00:07.000\nHi\n")
        // Same start and text with a later end counts as a repeat. assertSame requires the very
        // same list instance back, not an equal copy.
        assertSame(first, again)
        val more = HlsSubtitles.merge(first, "WEBVTT\n\n00:00:01.000 --> 00:00:02.000\nEarlier\n")
        // A cue at 1 s lands ahead of the existing 5 s cue, so merged cues come out in start
        // order.
        assertEquals(listOf("Earlier", "Hi"), more.map { it.text })
    }

    @Test
    fun englishTracksAreAddedOnlyToAnHlsMaster() {
        val tracks = listOf(sub, sub.copy(index = 4, codec = "ass"), sub.copy(index = 5, burnIn = true),
            sub.copy(index = 6, language = "spa"), sub.copy(index = 7, forced = true))
        val (url, idx) = HlsSubtitles.withEnglishTracks("http://h/emby/Videos/1/master.m3u8?a=1", tracks)
        // Index 4 (ass codec), 5 (burn-in) and 6 (Spanish) are dropped. Forced index 7 is kept.
        assertEquals(listOf(3, 7), idx)
        // The first kept index becomes SubtitleStreamIndex, and all kept indexes are joined with a
        // URL-encoded comma.
        assertTrue(url, url.contains("SubtitleStreamIndex=3&SubtitleMethod=Hls&SubtitleStreamIndexes=3%2C7"))
        // A URL that is not a master playlist comes back unchanged with no indexes.
        assertEquals("http://h/x.mkv" to emptyList<Int>(), HlsSubtitles.withEnglishTracks("http://h/x.mkv", tracks))
    }

    @Test
    fun bifIndexGivesFrameCountAndDefaultInterval() {
        val magic = byteArrayOf(0x89.toByte(), 'B'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 13, 10, 26, 10)
        // 64-byte header, three 8-byte index entries and 10 bytes of frame data, 98 bytes in
        // total, so the last offset, 98, is the buffer's end.
        val buf = ByteArray(64 + 3 * 8 + 10)
        magic.copyInto(buf)
        buf[12] = 2
        // Entries 0..2: offsets 88, 93, 98 (the last one ends frame 1).
        for (i in 0..2) buf[68 + i * 8] = (88 + i * 5).toByte()
        val t = Trickplay.parse(buf)!!
        assertEquals(2, t.count)
        // The header sets no interval, so the parsed value is the 10 s default.
        assertEquals(10_000L, t.intervalMs)
        // Changing one magic byte makes parse give null rather than a partial result.
        assertNull(Trickplay.parse(buf.copyOf().also { it[1] = 0 }))
        buf[12] = 9
        assertNull(Trickplay.parse(buf))
    }

    @Test
    fun kidRatingsNormaliseAndJudgeEpisodesBySeries() {
        // Case and a country prefix with spaces are tolerated.
        assertTrue(KidRatings.isKidSafeRating("de - fsk 6"))
        assertTrue(KidRatings.isKidSafeRating("TV-Y7"))
        assertTrue(!KidRatings.isKidSafeRating("PG-13") && !KidRatings.isKidSafeRating(null))
        val ep = Item.from(org.json.JSONObject("""{"Id":"e","Type":"Episode","SeriesId":"s","OfficialRating":"G"}"""))
        // An episode's own G rating is not enough: with no series rating known it is rejected.
        assertTrue(!KidRatings.isKidSafe(ep))
        // Given the series' TV-G rating keyed by SeriesId "s", the same episode passes.
        assertTrue(KidRatings.isKidSafe(ep, mapOf("s" to "TV-G")))
    }

    @Test
    fun explicitJsonNullsAreNoTextInMediaInfoStreamsAndGrants() {
        val info = parseMediaInfo(org.json.JSONObject(
            """{"SeriesId":null,"MediaSources":[{"Id":"m","Name":null,"MediaStreams":[{"Index":1,"Type":"Audio",
            "Codec":"aac","Language":null,"DisplayLanguage":null,"Title":null,"DisplayTitle":null}]}]}""",
        ))
        // org.json's optString turns JSONObject.NULL into the text "null", so these checks pin
        // each explicit null to Kotlin null.
        assertNull(info.seriesId)
        val audio = info.versions.single().streams.single()
        assertEquals(listOf(null, null, null, null), listOf(audio.language, audio.displayLanguage, audio.title, audio.displayTitle))
        assertNull(GrantedDownload.from(org.json.JSONObject("""{"url":null,"path":"/f.mkv"}""")).url)
    }
}
