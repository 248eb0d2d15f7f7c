/*
 * Holds one subtitle track as Compose state: its parsed cues, a user timing shift and whether the
 * server keeps an earlier timing save. load chooses one of four fetches, parses the text, then
 * replaces track, pick, cues and offset and re-queries the flag, so cueAt and saveSync act on the
 * last load. Lookups subtract the shift: with offsetMs 500 at position 10000, the last cue whose
 * half-open range holds 9500 is returned.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.ONLINE_SUBTITLE_INDEX
import mv.weplay.tv.net.OnlineSubtitleOption
import mv.weplay.tv.net.PlaybackSource
import mv.weplay.tv.net.PlaybackToken
import mv.weplay.tv.net.SubCue
import mv.weplay.tv.net.SubtitleTrackInfo
import mv.weplay.tv.net.Vtt
import mv.weplay.tv.net.fetchSubtitleVttWithFallbacks

/**
 * The subtitle track the app draws itself: its cues and timing offset. Embedded tracks come from
 * the media host, the online track from the server's stored or picked subtitle.
 */
class SubtitleManager(
    private val api: Api,
    private val token: PlaybackToken,
    private val itemId: String,
    var source: PlaybackSource,
) {
    var track by mutableStateOf<SubtitleTrackInfo?>(null)
        private set
    var cues by mutableStateOf<List<SubCue>>(emptyList())
        private set

    /** Shift in ms: a cue shows [offsetMs] later than its own time. */
    var offsetMs by mutableIntStateOf(0)

    /** Whether the server keeps an earlier timing save for the online track. */
    var hasPrevious by mutableStateOf(false)
        private set
    /**
     * The online pick id from the last load, sent by saveSync; null whenever load ran without a
     * pick.
     */
    private var pickId: String? = null

    /** Load [info] (null = off), or the online [pick]; false when no cues came back. */
    suspend fun load(info: SubtitleTrackInfo?, pick: String? = null): Boolean {
        val text: String? = when {
            // Null info turns subtitles off, and load returns true for it whatever the parse
            // yields.
            info == null -> ""
            pick != null -> api.fetchPickedSubtitle(token, itemId, language = "en", pickId = pick)
            info.index == ONLINE_SUBTITLE_INDEX -> api.fetchStoredSubtitle(token, itemId, "en")
            // The fullest fetch: the server's subs proxy, then the media host, then the passthrough.
            else -> runCatching {
                // Only this branch is wrapped, so a thrown error here becomes null text and load
                // returns false; exceptions from the other fetches reach the caller.
                withContext(Dispatchers.IO) { api.fetchSubtitleVttWithFallbacks(info.language, token, itemId, source.mediaSourceId, info.index, info.forced) }
            }.getOrNull()
        }
        val parsed = text?.let { Vtt.parse(it) }.orEmpty()
        track = info
        pickId = pick
        cues = parsed
        // Every load starts with no local shift, even when reloading the same track.
        offsetMs = 0
        // The previous-save query runs only for the online track; for any other track && skips the
        // call and the flag becomes false.
        hasPrevious = info?.index == ONLINE_SUBTITLE_INDEX && api.hasPreviousSave(token, itemId)
        return info == null || parsed.isNotEmpty()
    }

    /** The cue to show at [positionMs], if any. */
    fun cueAt(positionMs: Long): SubCue? = cues.cueAt(positionMs - offsetMs)

    /** The online subtitles to pick from; null when the search fails. */
    suspend fun listOnline(): List<OnlineSubtitleOption>? = api.listOnlineSubtitles(token, itemId, "en")?.options

    /** Save the current timing on the server for this track. */
    suspend fun saveSync() {
        val t = track ?: return
        // A negative index is sent as null and a missing language as en, along with the current
        // offset and pickId.
        api.saveSubtitleSync(token, itemId, source.mediaSourceId, t.index.takeIf { it >= 0 }, t.language ?: "en", t.forced, offsetMs, pickId)
    }

    /** Go back to the previous timing save and reload the stored subtitle with it. */
    suspend fun restore() {
        api.restorePreviousSave(token, itemId)
        // This load passes no pick, so pickId becomes null and offsetMs returns to 0; its Boolean
        // result is ignored.
        load(track)
    }
}

/** The cue showing at [positionMs], if any. */
internal fun List<SubCue>.cueAt(positionMs: Long): SubCue? = lastOrNull { positionMs >= it.startMs && positionMs < it.endMs }
