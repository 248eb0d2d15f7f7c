package mv.weplay.tv.net

import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

// ── Track selection ──────────────────────────────────────────────────────
//
// Which version/audio/subtitle an item opens with, and the labels shown for
// them, decided from the server's item JSON.

/** The versions (MediaSources) of an item, plus its series id when it has one. */
fun parseMediaInfo(item: JSONObject): MediaInfo {
    val sources = item.optJSONArray("MediaSources") ?: JSONArray()
    val versions = (0 until sources.length()).mapNotNull { i ->
        val src = sources.optJSONObject(i) ?: return@mapNotNull null
        // A version with no Id is dropped, since nothing could select it.
        val id = src.optText("Id") ?: return@mapNotNull null
        VersionInfo(
            id,
            src.optText("Name"),
            src.optLong("Size", 0L).takeIf { it > 0L },
            src.optLong("RunTimeTicks", 0L).takeIf { it > 0L },
            parseStreams(src.optJSONArray("MediaStreams")),
        )
    }
    return MediaInfo(item.optText("SeriesId"), versions)
}

/** A text field, or null when it is missing, blank or an explicit JSON null (which org.json's
 *  optString would turn into the text "null"). */
internal fun JSONObject.optText(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

fun parseStreams(arr: JSONArray?): List<StreamInfo> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        StreamInfo(
            o.optInt("Index"),
            o.optString("Type"),
            o.optText("Codec"),
            o.optText("Language"),
            o.optText("DisplayLanguage"),
            o.optText("Title"),
            o.optText("DisplayTitle"),
            o.optBoolean("IsDefault", false),
            o.optBoolean("IsForced", false),
            o.optInt("Channels", 0),
            o.optInt("Height", 0),
            o.optInt("Width", 0),
            // Dynamic-range words, joined from whichever of these fields are filled.
            listOf("VideoRange", "ExtendedVideoType", "ExtendedVideoSubTypeDescription")
                .joinToString(" ") { o.optText(it).orEmpty() }.trim().takeIf { it.isNotBlank() },
            o.optBoolean("IsExternal", false),
            o.optBoolean("IsHearingImpaired", false),
        )
    }
}

fun parseTrackPref(o: JSONObject?): TrackPref? {
    if (o == null) return null
    // org.json's optString turns a JSON null into the text "null", so nulls are checked with
    // isNull first.
    fun str(key: String): String? =
        if (o.isNull(key)) null else o.optString(key).takeIf { it.isNotBlank() }
    return TrackPref(
        str("audioLang"),
        str("subMode"),
        str("subLang"),
        o.optBoolean("subForced", false),
        str("versionHint"),
    )
}

/** The initial selection for an item. An explicit pick for the same item wins;
 *  then the series' remembered choice, then the account defaults. */
fun planTracks(
    itemId: String,
    versions: List<VersionInfo>,
    pref: TrackPref?,
    explicit: PlayChoice?,
    canShow4k: Boolean,
): TrackPlan {
    // An explicit pick only applies to the item it was made for. A pick left over from another
    // item is ignored.
    val locked = explicit?.takeIf { it.itemId == itemId }
    // If the picked version is no longer among this item's versions, the choice falls back to
    // pickVersion rather than leaving no version.
    val version = locked?.mediaSourceId?.let { id -> versions.firstOrNull { it.id == id } }
        ?: pickVersion(versions, pref?.versionHint, canShow4k)
    val streams = version?.streams ?: emptyList()
    val accountAudio = defaultAudio(streams)
    val audioIndex: Int? = when {
        // A remembered audio index is kept only if the chosen version still has an Audio stream at
        // that index. Indexes from another version can point at something else.
        locked?.audioIndex != null && streams.has(locked.audioIndex, "Audio") -> locked.audioIndex
        pref?.audioLang != null -> audioForLanguage(streams, pref.audioLang)
        else -> null
    }
    // The flag passed below is true only when audio came from an explicit pick or a matching
    // language preference. If the preferred language has no track, the account default is used and
    // the flag is false.
    val audio = audioIndex ?: accountAudio
    val subtitle: SubChoice? = when {
        // Off and Saved are kept as picked. A Track is kept only while that index is still a
        // Subtitle stream in this version.
        locked?.subtitle != null && (locked.subtitle !is SubChoice.Track ||
            streams.has(locked.subtitle.index, "Subtitle")) ->
            locked.subtitle
        pref?.subMode == "off" -> SubChoice.Off
        // When no track matches the preferred language, the result is null, not Off, so the
        // caller's own default still applies.
        pref?.subMode == "on" && pref.subLang != null ->
            subtitleForLanguage(streams, pref.subLang, pref.subForced)?.let { SubChoice.Track(it) }
        else -> null
    }
    return TrackPlan(
        version?.id,
        streams,
        audio,
        audioIndex != null,
        subtitle,
    )
}

private fun List<StreamInfo>.has(index: Int?, type: String): Boolean =
    index != null && any { it.index == index && it.type == type }

/** With several versions: the one whose height is closest to the remembered
 *  hint (taller on a tie); otherwise, when the screen can't show 4K, the
 *  tallest version up to 1200 lines; otherwise the first version. */
fun pickVersion(versions: List<VersionInfo>, hint: String?, canShow4k: Boolean): VersionInfo? {
    if (versions.size <= 1) return versions.firstOrNull()
    // A missing or non-numeric hint becomes 0, which skips the height match.
    val want = hint?.toIntOrNull() ?: 0
    if (want > 0) {
        // Versions with unknown height (0) can't be compared. Example: hint 1080 with heights 720
        // and 1440 gives distances 360 and 360; the tie goes to 1440.
        versions.filter { it.height > 0 }
            .sortedWith(compareBy<VersionInfo> { abs(it.height - want) }.thenByDescending { it.height })
            .firstOrNull()?.let { return it }
    }
    if (!canShow4k) {
        // The range 1..1200 leaves out unknown heights and anything above 1080-class. If nothing
        // fits, the first version is used.
        versions.filter { it.height in 1..1200 }.maxByOrNull { it.height }?.let { return it }
    }
    // Keep the server's MediaSources order.
    return versions.first()
}

/** English audio first, then the default-flagged track, then the first one.
 *  Commentary tracks are only considered when there is nothing else. */
private fun defaultAudio(streams: List<StreamInfo>): Int? {
    val audio = streams.filter { it.type == "Audio" }
    // Commentary tracks are used only when every audio track is commentary.
    val pool = audio.filter { !it.isCommentary }.ifEmpty { audio }
    return pool.firstOrNull { isEnglishLanguage(it.language) }
        ?.index ?: pool.firstOrNull { it.isDefault }?.index ?: pool.firstOrNull()?.index
}

/**
 * Commentary is excluded with no fallback, so a language found only on commentary gives null.
 */
private fun audioForLanguage(streams: List<StreamInfo>, lang: String): Int? =
    streams.filter { it.type == "Audio" && !it.isCommentary && sameLanguage(it.language, lang) }
        .let { options -> options.firstOrNull { it.isDefault } ?: options.firstOrNull() }
        ?.index

private fun subtitleForLanguage(streams: List<StreamInfo>, lang: String, forced: Boolean): Int? {
    val options = streams.filter {
        // Forced must match exactly, so a forced preference never lands on a full track, or the
        // reverse. Image formats are never picked.
        it.type == "Subtitle" && sameLanguage(it.language, lang) &&
            it.isForced == forced && !it.isImageSubtitle
    }
    return options.firstOrNull { it.isDefault }?.index ?: options.firstOrNull()?.index
}

/** Human label for a resolution, like "4K" or "1080p". Returns an empty string for none. */
fun resolutionLabel(height: Int, width: Int = 0): String {
    return when {
        // Width is checked too, so cropped widescreen counts by its width. Example: 3840x1600
        // gives "4K" and 1920x800 gives "1080p".
        height >= 1600 || width >= 3200 -> "4K"
        height >= 900 || width >= 1800 -> "1080p"
        height >= 650 || width >= 1200 -> "720p"
        height > 0 -> "SD"
        else -> ""
    }
}

internal fun dynamicRange(v: StreamInfo?): String? {
    val text = "${v?.range ?: ""} ${v?.displayTitle ?: ""}"
    return when {
        // Dolby Vision is tested before HDR, so text that mentions both reads "Dolby Vision".
        text.contains(Regex("dolby ?vision|\\bdovi\\b", RegexOption.IGNORE_CASE)) -> "Dolby Vision"
        text.contains("hdr", ignoreCase = true) -> "HDR"
        else -> null
    }
}

/** "Director's Cut" from "Movie (2019) - Movie.Directors.Cut.2160p.mkv",
 *  or null when the name mentions no known edition. */
internal fun edition(name: String?): String? {
    name ?: return null
    // The list order decides, not the position in the name. A name with both "Extended" and "IMAX"
    // gives "Extended".
    return EDITIONS.firstOrNull { it.first.containsMatchIn(name) }?.second
}

/** Edition names looked for in a version's name, checked in order; the first
 *  match wins. */
private val EDITIONS: List<Pair<Regex, String>> = listOf(
    Regex("director'?s[ ._-]?cut", RegexOption.IGNORE_CASE) to "Director's Cut",
    Regex("extended", RegexOption.IGNORE_CASE) to "Extended",
    Regex("unrated", RegexOption.IGNORE_CASE) to "Unrated",
    Regex("uncut", RegexOption.IGNORE_CASE) to "Uncut",
    Regex("theatrical", RegexOption.IGNORE_CASE) to "Theatrical",
    Regex("imax", RegexOption.IGNORE_CASE) to "IMAX",
    Regex("remaster", RegexOption.IGNORE_CASE) to "Remastered",
    Regex("final[ ._-]?cut", RegexOption.IGNORE_CASE) to "Final Cut",
    Regex("special[ ._-]?edition", RegexOption.IGNORE_CASE) to "Special Edition",
)

/** True when two languages name the same language, however they arrived:
 *  "en" saved against an "eng" track, "ja" against "jpn". */
fun sameLanguage(a: String?, b: String?): Boolean {
    // Null or blank never matches, not even against another blank.
    if (a.isNullOrBlank() || b.isNullOrBlank()) return false
    return sameLanguageNorm(a) == sameLanguageNorm(b)
}

private fun sameLanguageNorm(s: String): String {
    val t = s.trim().lowercase()
    // Codes not in the table are still trimmed and lower-cased, so "ENG" matches "eng".
    return LANG_ALIASES[t] ?: t
}

/** Two-letter codes, alternate three-letter codes and English names mapped to
 *  one three-letter code. Languages not listed still match exactly. */
private val LANG_ALIASES: Map<String, String> = mapOf(
    "en" to "eng", "english" to "eng",
    "ja" to "jpn", "japanese" to "jpn",
    "hi" to "hin", "hindi" to "hin",
    "ko" to "kor", "korean" to "kor",
    "ar" to "ara", "arabic" to "ara",
    "es" to "spa", "spanish" to "spa",
    "fr" to "fre", "fra" to "fre", "french" to "fre",
    "de" to "ger", "deu" to "ger", "german" to "ger",
    "zh" to "chi", "zho" to "chi", "chinese" to "chi",
    "ta" to "tam", "tamil" to "tam",
    "ml" to "mal", "malayalam" to "mal",
    "te" to "tel", "telugu" to "tel",
    "dv" to "div", "dhivehi" to "div",
    "it" to "ita", "italian" to "ita",
    "pt" to "por", "portuguese" to "por",
    "ru" to "rus", "russian" to "rus",
    "th" to "tha", "thai" to "tha",
    "tr" to "tur", "turkish" to "tur",
    "id" to "ind", "indonesian" to "ind",
)

/** Formats that cannot be shown as text, so they can only be baked into the picture. */
internal val IMAGE_SUB_CODECS = setOf(
    "dvdsub", "dvd_subtitle", "vobsub", "pgs", "pgssub", "hdmv_pgs_subtitle",
    "dvbsub", "dvb_subtitle", "xsub",
)

// Patterns used by the label functions below.
private val SDH_WORDS = Regex("\\bsdh\\b|\\bcc\\b|hearing|deaf", RegexOption.IGNORE_CASE)
private val FORCED_WORDS = Regex("\\bforced\\b|foreign parts", RegexOption.IGNORE_CASE)
private val SIGNS_SONGS = Regex("signs?\\s*(?:&|and|\\+|/)\\s*songs?", RegexOption.IGNORE_CASE)
private val SIGNS_ONLY = Regex("\\bsigns?\\b", RegexOption.IGNORE_CASE)
private val SONGS_ONLY = Regex("\\bsongs?\\b|\\blyrics\\b|karaoke", RegexOption.IGNORE_CASE)
private val TITLE_NOISE = Regex(
    "\\b(default|external|embedded|forced|sdh|cc|subs?|subtitles?|srt|subrip|ass|ssa|pgs|pgssub|vobsub|dvdsub|webvtt|vtt|text|und|undefined|unknown|track\\s*\\d*)\\b",
    RegexOption.IGNORE_CASE,
)

/** The stream's language in English, falling back to its upper-cased code. */
private fun languageName(s: StreamInfo): String {
    s.displayLanguage?.let { return it }
    val code = s.language?.trim() ?: ""
    if (code.isEmpty()) return ""
    val name = runCatching { Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH) }.getOrNull()
    // When Locale only echoes the code back, the code is shown upper-cased. Example: "xyz" gives
    // "XYZ".
    return if (name.isNullOrBlank() || name.equals(code, ignoreCase = true)) code.uppercase() else name
}

private fun channelsLabel(n: Int): String = when (n) {
    0 -> ""
    1 -> "Mono"
    2 -> "Stereo"
    6 -> "5.1"
    8 -> "7.1"
    else -> "${n}ch"
}

fun audioLabel(s: StreamInfo): String {
    val lang = languageName(s).ifBlank { "Unknown language" }
    if (s.isCommentary) return "$lang · Commentary"
    val channels = channelsLabel(s.channels)
    return if (channels.isNotEmpty()) "$lang $channels" else lang
}

/** The part of a track's title that says something beyond its language and
 *  format, or null when nothing meaningful is left. */
private fun informativeTitle(s: StreamInfo, lang: String): String? {
    var text = s.title?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Language words are cut out of the title so the label doesn't repeat them. Example: "English
    // SDH" on an English track leaves "SDH".
    for (name in listOfNotNull(lang, s.displayLanguage, s.language).filter { it.isNotBlank() }) {
        text = Regex("\\b" + Regex.escape(name) + "\\b", RegexOption.IGNORE_CASE).replace(text, " ")
    }
    var out = text.replace("()", " ").replace("[]", " ")
        .replace(Regex("\\s+"), " ")
        .trim { it.isWhitespace() || it in "-–—_·:|,./" }
    // Unwrap a title that is a single parenthesised phrase.
    if (out.length >= 2 && out.first() == '(' && out.last() == ')' && out.count { it == '(' } == 1) {
        out = out.substring(1, out.length - 1).trim()
    }
    // The noise words are removed only for this test. A title left with fewer than two letters,
    // such as "SRT" or "Track 2", counts as nothing; otherwise the text is returned with its noise
    // words still in it.
    if (TITLE_NOISE.replace(out, " ").count { it.isLetter() } < 2) return null
    // Long titles are capped at 40 characters: 39 plus the ellipsis.
    return if (out.length > 40) out.take(39).trimEnd() + "…" else out
}

fun subtitleLabel(s: StreamInfo): String {
    val lang = languageName(s).ifBlank { "Unknown language" }
    val raw = "${s.title ?: ""} ${s.displayTitle ?: ""}"
    val extra = informativeTitle(s, lang)
    val shown = extra ?: ""
    val flags = mutableListOf<String>()
    // Flags come from the stream's fields or the raw titles, but are skipped when the shown title
    // already says the same thing.
    if ((s.isForced || FORCED_WORDS.containsMatchIn(raw)) && !FORCED_WORDS.containsMatchIn(shown)) {
        flags.add("Forced")
    }
    if ((s.isHearingImpaired || SDH_WORDS.containsMatchIn(raw)) && !SDH_WORDS.containsMatchIn(shown)) {
        flags.add("SDH")
    }
    if (!SIGNS_ONLY.containsMatchIn(shown) && !SONGS_ONLY.containsMatchIn(shown)) {
        when {
            // The combined pattern comes first, so "Signs & Songs" isn't cut short to "Signs".
            SIGNS_SONGS.containsMatchIn(raw) -> flags.add("Signs & Songs")
            SIGNS_ONLY.containsMatchIn(raw) -> flags.add("Signs")
            SONGS_ONLY.containsMatchIn(raw) -> flags.add("Songs")
        }
    }
    if (s.isCommentary && !shown.contains("commentary", ignoreCase = true)) {
        flags.add("Commentary")
    }
    return (listOf(lang) + listOfNotNull(extra) + flags).joinToString(" · ")
}

private fun subtitleFormat(codec: String?): String? {
    val c = codec?.lowercase() ?: return null
    return when (c) {
        "" -> null
        "dvd_subtitle", "dvdsub", "vobsub" -> "VobSub"
        "dvbsub", "dvb_subtitle" -> "DVB"
        "pgssub", "pgs", "hdmv_pgs_subtitle" -> "PGS"
        "subrip", "srt" -> "SRT"
        "webvtt", "vtt" -> "WebVTT"
        "mov_text", "tx3g" -> "Text"
        "ass" -> "ASS"
        "ssa" -> "SSA"
        else -> c.uppercase()
    }
}

/** Appends the hint to labels shared by several items, but only when the hint
 *  actually tells those items apart. */
private fun <T> refineTwins(items: List<T>, labels: List<String>, hint: (T) -> String?): List<String> =
    labels.mapIndexed { i, label ->
        val twins = labels.indices.filter { labels[it] == label }
        // Refinement happens only when the twins' hints differ, and null counts as one of the
        // values. A twin whose hint is null keeps its plain label.
        if (twins.size >= 2 && twins.map { hint(items[it]) }.toSet().size >= 2) {
            hint(items[i])?.let { "$label · $it" } ?: label
        } else {
            label
        }
    }

fun subtitleLabels(subs: List<StreamInfo>): List<String> {
    val base = subs.map { subtitleLabel(it) }
    // Labels are told apart by format first, then by source. Numbering comes last, only for labels
    // still identical.
    val byFormat = refineTwins(subs, base) { subtitleFormat(it.codec) }
    val bySource = refineTwins(subs, byFormat) { if (it.isExternal) "External" else "Embedded" }
    return uniqueLabels(bySource) { it }
}

fun audioLabels(audio: List<StreamInfo>): List<String> {
    val base = audio.map { audioLabel(it) }
    val byTitle = refineTwins(audio, base) { s -> informativeTitle(s, languageName(s)) }
    val byCodec = refineTwins(audio, byTitle) { it.codec?.uppercase() }
    return uniqueLabels(byCodec) { it }
}

/** A version's name and tags, plus its size when another version reads the same. */
fun versionTitle(v: VersionInfo, all: List<VersionInfo>): String {
    val base = listOf(v.label).plus(v.tags).joinToString(" · ")
    // The count includes v itself, so more than 1 means another version has the same text.
    val sameLabel = all.count { listOf(it.label).plus(it.tags).joinToString(" · ") == base } > 1
    return if (sameLabel && v.sizeBytes != null) base + " · " + formatGb(v.sizeBytes) else base
}

fun formatGb(bytes: Long): String {
    // Decimal gigabytes. Example: 2,500,000,000 bytes gives "2.5 GB"; 15,300,000,000 bytes gives
    // "15 GB", cut down rather than rounded. Locale.US keeps the decimal point a dot.
    val gb = bytes / 1_000_000_000.0
    return if (gb >= 10) "${gb.toInt()} GB" else String.format(Locale.US, "%.1f GB", gb)
}

/** Audio streams, with commentary tracks last. */
fun audioOptions(streams: List<StreamInfo>): List<StreamInfo> {
    val audio = streams.filter { it.type == "Audio" }
    // Each group keeps the order of the stream list.
    return audio.filter { !it.isCommentary } + audio.filter { it.isCommentary }
}

fun subtitleOptions(streams: List<StreamInfo>): List<StreamInfo> =
    streams.filter { it.type == "Subtitle" }

/** Label each item, appending "(2)", "(3)" … to any whose base label already
 *  occurred, so two choices never read the same. Labels seen once stay as
 *  they are. */
fun <T> uniqueLabels(items: List<T>, label: (T) -> String): List<String> {
    val seen = HashMap<String, Int>()
    return items.map { item ->
        val base = label(item)
        // The first occurrence stays bare. Example: A, A, B, A gives "A", "A (2)", "B", "A (3)".
        val n = (seen[base] ?: 0) + 1
        seen[base] = n
        if (n > 1) "$base ($n)" else base
    }
}

/** The English text subtitle the account's subtitle mode turns on, or null to
 *  start without captions. "forced" picks only forced tracks; other modes
 *  prefer a full track and fall back to a forced one. Image-based tracks are
 *  never auto-picked. */
fun defaultSubtitleIndex(streams: List<StreamInfo>, mode: String): Int? {
    if (mode == "off") return null
    val subs = streams.filter {
        it.type == "Subtitle" && !it.isImageSubtitle && isEnglishLanguage(it.language)
    }
    val forced = subs.filter { it.isForced }
    val forcedPick = forced.firstOrNull { it.isDefault } ?: forced.firstOrNull()
    // Any mode other than "off" or "forced" behaves as "on".
    if (mode == "forced") return forcedPick?.index
    val plain = subs.filter { !it.isForced }
    // When there is no full English track, the forced pick is used.
    return plain.firstOrNull { it.isDefault }?.index ?: plain.firstOrNull()?.index ?: forcedPick?.index
}

/** What this item will open with, as words: the version ("4K · HDR"), then
 *  the audio and the subtitle line. */
fun playingWithSummary(
    plan: TrackPlan,
    versions: List<VersionInfo>,
    subtitleMode: String,
    savedShown: Boolean,
): String {
    val version = versions.firstOrNull { it.id == plan.mediaSourceId }
    val versionPart = when {
        version == null -> ""
        // With several versions, versionTitle is used so this one can be told apart. A single
        // version shows only its resolution and tags.
        versions.size > 1 -> versionTitle(version, versions)
        else -> listOf(resolutionLabel(version.height)).plus(version.tags).filter { it.isNotBlank() }.joinToString(" · ")
    }
    val audio = plan.streams.firstOrNull { it.index == plan.audioIndex && it.type == "Audio" }
        ?.let { audioLabel(it) }
    val subtitle: String? = when (val s = plan.subtitle) {
        SubChoice.Off -> "Subtitles off"
        SubChoice.Saved -> "English subtitles"
        is SubChoice.Track -> plan.streams.firstOrNull { it.index == s.index }
            ?.let { "${subtitleLabel(it)} subtitles" }
        null -> when {
            // With no subtitle in the plan, a saved subtitle shown elsewhere reads as English.
            // Otherwise the account mode decides.
            savedShown -> "English subtitles"
            else -> defaultSubtitleIndex(plan.streams, subtitleMode)?.let { idx ->
                plan.streams.firstOrNull { it.index == idx }?.let {
                    // A forced track only covers foreign dialogue; say so.
                    if (it.isForced) "Subtitles for foreign dialogue" else "${subtitleLabel(it)} subtitles"
                }
            } ?: "Subtitles off"
        }
    }
    return listOfNotNull(versionPart.takeIf { it.isNotBlank() }, audio, subtitle).joinToString(" · ")
}

/** Notes for a version: its size, whether it starts faster or looks best,
 *  and its runtime when versions differ in length. */
fun versionHint(v: VersionInfo, all: List<VersionInfo>, canShow4k: Boolean): String {
    val parts = mutableListOf<String>()
    v.sizeBytes?.let { parts.add(formatGb(it)) }
    // Only worth saying when a 4K version exists to compare against.
    val top = all.maxOfOrNull { it.height } ?: 0
    // "Starts faster" needs a known height below 4K and a 4K version to compare against.
    if (all.size > 1 && top >= 1600 && v.height in 1..1599) parts.add("Starts faster")
    if (v.height >= 1600) {
        parts.add(if (canShow4k) "Best picture" else "Best on a 4K screen")
    }
    // 600,000,000 ticks of 100 ns make one minute, so lengths are compared in whole minutes. A
    // missing runtime counts as 0, so it differs from any known one.
    val runtimes = all.map { it.runTimeTicks?.div(600_000_000) ?: 0L }.toSet()
    // Versions of different length: show this one's runtime in minutes.
    if (runtimes.size > 1) v.runTimeTicks?.let { t ->
        var m = t / 600_000_000
        parts.add(buildString {
            // Example: 81,000,000,000 ticks is 135 minutes, shown as "2h 15m". Under an hour shows
            // only minutes, such as "45m".
            if (m >= 60) { append(m / 60).append("h "); m %= 60 }
            append(m).append("m")
        })
    }
    return parts.joinToString(" · ")
}
