package mv.weplay.tv.net

/** Sentinel subtitle index for the online subtitle track. */
const val ONLINE_SUBTITLE_INDEX = -1

/** Sentinel subtitle index for picking an online subtitle. */
const val ONLINE_PICK_INDEX = -2

/** Label of the online subtitle track. */
const val ONLINE_SUBTITLE_LABEL = "English (online)"

/** Profile avatar color palette. */
val PROFILE_PALETTE = listOf("#53d1d8", "#f5a623", "#e0559b", "#7c6cf0", "#4ec26a", "#ef5350")

/** True when [language] names English. */
fun isEnglishLanguage(language: String?): Boolean = isEnglish(language)

/**
 * Only "en", "eng" and "english" match, ignoring case and outer spaces. "en-US" does not match.
 */
private fun isEnglish(language: String?): Boolean {
    val l = language?.trim()?.lowercase()
    return l == "en" || l == "eng" || l == "english"
}

/** Default subtitle track index for the "off" | "forced" | "on" mode; burned-in tracks are skipped. */
fun pickDefaultSubtitle(tracks: List<SubtitleTrackInfo>, mode: String = "on"): Int? {
    if (mode == "off") return null
    // Burned-in tracks cannot be turned off or switched, so they are never picked.
    val real = tracks.filter { !it.burnIn }
    val forcedEn = real.filter { isEnglish(it.language) && it.forced }
        .let { xs -> xs.firstOrNull { it.isDefault } ?: xs.firstOrNull() }
    // "forced" mode never falls back to a full English track.
    if (mode == "forced") return forcedEn?.index
    val fullEn = real.filter { isEnglish(it.language) && !it.forced }
        .let { xs -> xs.firstOrNull { it.isDefault } ?: xs.firstOrNull() }
    // Any mode other than "off" or "forced" behaves like "on". Full English is preferred, then
    // forced English. A non-English track is never returned.
    return (fullEn ?: forcedEn)?.index
}

/** No embedded English track to honor: the caller auto-selects the online track. */
fun shouldAutoSelectOnline(tracks: List<SubtitleTrackInfo>, mode: String): Boolean =
    mode == "on" && pickDefaultSubtitle(tracks, mode) == null

/**
 * True when, in "on" mode, a saved track with an "admin", "hash" or "release" confidence should win over
 * embedded tracks. A null saved track means embedded.
 */
fun shouldPreferSaved(saved: SavedSubtitle?, mode: String): Boolean =
    mode == "on" && saved?.confidence in setOf("admin", "hash", "release")

/** Default audio track index: English first, then the default track, then the first one. */
fun pickDefaultAudio(tracks: List<AudioTrackInfo>): Int? =
    tracks.firstOrNull { isEnglish(it.language) }?.index
        ?: tracks.firstOrNull { it.isDefault }?.index
        ?: tracks.firstOrNull()?.index
