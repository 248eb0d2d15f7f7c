package mv.weplay.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.MediaInfo
import mv.weplay.tv.net.PlayChoice
import mv.weplay.tv.net.PlayChoices
import mv.weplay.tv.net.SavedSubtitle
import mv.weplay.tv.net.StreamInfo
import mv.weplay.tv.net.SubChoice
import mv.weplay.tv.net.TrackPlan
import mv.weplay.tv.net.TrackPref
import mv.weplay.tv.net.User
import mv.weplay.tv.net.audioLabels
import mv.weplay.tv.net.audioOptions
import mv.weplay.tv.net.defaultSubtitleIndex
import mv.weplay.tv.net.subtitleLabels
import mv.weplay.tv.net.subtitleOptions

/**
 * "Playing with" – the little strip under an item's info showing which audio
 * + subtitle track will be used, and a bottom-sheet to change it before
 * playing.
 *
 * Two modes, mirroring `PlayChoices`:
 *  - **global** (home cards / search): shows the account's saved preference
 *    scoped to the item's library, and a "Make this my default" checkbox.
 *  - **exact** (title/episode pages): also loads THIS episode's remembered
 *    subtitle, and applying writes a one-play override.
 *
 * [scopeId] is the "track-pref container".
 */

@Stable
class PlayingWithState(
    val sampleId: String?,
    val scopeId: String?,
    val exact: Boolean,
    val subtitleMode: String,
) {
    var pref by mutableStateOf<TrackPref?>(null)
    var media by mutableStateOf<MediaInfo?>(null)
    var saved by mutableStateOf<SavedSubtitle?>(null)
    var open by mutableStateOf(false)
    var choice by mutableStateOf<PlayChoice?>(null)

    /**
     * The plan is null until media has loaded. Exact mode also folds in the pending one-play
     * choice.
     */
    val plan: TrackPlan?
        get() {
            val m = media ?: return null
            return if (exact) trackChoice(m, pref, choice, PlayChoices.pending, subtitleMode)
            else trackPlay(m, pref, subtitleMode)
        }

    /**
     * Empty until media has loaded, so the Version section stays hidden meanwhile.
     */
    val versions
        get() = media?.versions.orEmpty()

    val savedShown: Boolean
        get() = saved != null && absRemembers(plan?.subtitle)

    /** Collapse/expand summary, e.g. "Eng audio · English subs". */
    val summary: String
        get() {
            // Placeholder shown while media is still loading.
            val p = plan ?: return "audio · subs"
            val streams = media?.streams ?: emptyList()
            val audio = audioOptions(streams)
            val subs = subtitleOptions(streams)
            val a = audioLabels(audio).shortLabel()
            // Order matters here. An explicit choice wins first, then the stream default, and a
            // saved subtitle is named only when neither applies.
            val s = when {
                p.subtitle == SubChoice.Off -> "No subs"
                p.subtitle == SubChoice.Saved && savedShown -> "Saved subs"
                p.subtitle is SubChoice.Track -> {
                    // If the chosen index is no longer among the streams, the first subtitle's
                    // label is shown instead.
                    val st = subs.find { it.index == (p.subtitle as SubChoice.Track).index } ?: subs.firstOrNull()
                    if (st != null) "${shortTrackLabel(st).shortLabel()} subs" else "No subs"
                }
                defaultSubtitleIndex(streams, subtitleMode) != null ->
                    "${shortTrackLabel(streams.find { it.index == defaultSubtitleIndex(streams, subtitleMode) }!!).shortLabel()} subs"
                savedShown -> "Saved subs"
                else -> "No subs"
            }
            return "$a · $s"
        }

    /** Whether the line has anything to show. */
    val worthShowing: Boolean
        get() = scopeId != null && sampleId != null && media != null && (plan?.isMeaningful == true)
}

@Composable
fun rememberPlayingWith(
    api: Api,
    user: User,
    sampleId: String?,
    scopeId: String?,
    exact: Boolean,
    subtitleMode: String,
): PlayingWithState? {
    val cache = LocalScreenCache.current
    if (sampleId == null || scopeId == null) return null
    // Mirror the state into the screen cache so it can be restored from there.
    val key = "playingwith:$scopeId:$sampleId:$exact"
    // Keyed on sampleId, scopeId and exact only, so a change of subtitleMode alone keeps the
    // existing state. A cache hit restores pref, media and saved but never choice or open, so a
    // restored sheet starts closed with no pick.
    val s = remember(sampleId, scopeId, exact) {
        PlayingWithState(sampleId, scopeId, exact, subtitleMode).also { fresh ->
            cache.get<PlayingWithState>(key)?.let { c ->
                fresh.pref = c.pref
                fresh.media = c.media
                fresh.saved = c.saved
            }
        }
    }
    LaunchedEffect(s) {
        s.pref = api.trackPref(scopeId)
        // A failed media fetch keeps whatever media was restored from the cache rather than
        // clearing it. pref is written before this fetch, so it updates even when media fails.
        s.media = runCatching { api.mediaInfo(user.embyUserId, sampleId) }.getOrNull() ?: s.media
        if (exact) s.saved = api.savedSubtitle(user.serverUrl, sampleId)
    }
    // Runs after every successful composition and puts this same instance under the key, so the
    // cache always holds the live state for this item.
    SideEffect { cache.put(key, s) }
    return s
}

/** The collapsed one-line summary. Renders nothing unless it's worth showing. */
@Composable
fun PlayingWithLine(state: PlayingWithState, modifier: Modifier = Modifier) {
    // Hidden until both ids and media are present and the plan has something meaningful to show.
    if (!state.worthShowing) return
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable { state.open = true }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Playing with", color = textFaint, fontSize = 13.sp)
        Spacer(Modifier.width(8.dp))
        // fill = false lets the summary shrink and ellipsize while the arrow stays right after it
        // instead of being pushed to the end.
        Text(
            state.summary, color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
        )
        Spacer(Modifier.width(6.dp))
        Text("›", color = textFaint, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** The choice sheet. Applying a row sets the pick for the next play. */
@Composable
fun PlayingWithSheet(state: PlayingWithState, api: Api) {
    if (!state.open) return
    // Even when open, the sheet does not appear until a plan exists.
    val plan = state.plan ?: return
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val audios = audioOptions(plan.streams)
    val subs = subtitleOptions(plan.streams)
    val audioOpts = audioLabels(audios)
    val subOpts = subtitleLabels(subs)
    // Active subtitle choice: explicit, else the effective default.
    val activeSub = plan.subtitle
    // The default is resolved only when there is no explicit choice, so an explicit pick is never
    // shadowed by it.
    val resolvedDefault = if (activeSub != null) null
        else defaultSubtitleIndex(plan.streams, state.subtitleMode)
    // "None" is marked when nothing is picked, there is no default, and no saved subtitle is
    // shown.
    val isOff = activeSub == SubChoice.Off ||
        (activeSub == null && resolvedDefault == null && !state.savedShown)
    val isSaved = activeSub == SubChoice.Saved ||
        (activeSub == null && state.savedShown)

    // state.choice holds the pick for this screen. In exact mode it is also written to PlayChoices
    // as a one-play override.
    fun apply(next: PlayChoice) {
        state.choice = next
        if (state.exact) PlayChoices.set(next)
    }
    // Saves run in the sheet's own coroutine scope, which is cancelled once the sheet leaves
    // composition, so closing the sheet drops any save still in flight.
    fun persist(block: suspend () -> Unit) { scope.launch { block() } }
    // A default track is marked only when no saved subtitle is shown, so in the sheet the saved
    // row takes precedence over the stream default.
    fun subSelected(s: StreamInfo): Boolean =
        (activeSub is SubChoice.Track && activeSub.index == s.index) ||
            (activeSub == null && !state.savedShown && resolvedDefault == s.index)

    ModalBottomSheet(onDismissRequest = { state.open = false }, sheetState = sheetState, containerColor = surfaceDark) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp)) {
            Text("Playing with", color = textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
            Spacer(Modifier.height(4.dp))

            // ── Version (only shown with more than one) ──
            if (state.versions.size > 1) {
                SectionTitle("Version")
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    state.versions.forEach { v ->
                        ChoiceRow(versionTitle(v), versionTitle(v) == state.media?.let { versionTitle(it) }) {
                            apply(plan.choice.copy(version = v.id))
                            // Only global mode saves picks to the scope's prefs; exact mode
                            // changes nothing on the server.
                            if (!state.exact) state.scopeId?.let { id ->
                                persist { api.savePrefs(id, mapOf("preferQuality" to versionQuality(v)), null) }
                            }
                        }
                    }
                }
            }

            // ── Audio ────────────────────────────────────────────────────────
            if (audios.isNotEmpty()) {
                SectionTitle("Audio")
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    audios.forEachIndexed { i, a ->
                        ChoiceRow(audioOpts[i], state.choice?.audio == a.index, audioHint(a)) {
                            apply(plan.choice.copy(audio = a.index))
                            if (!state.exact) state.scopeId?.let { id ->
                                persist { api.savePrefs(id, mapOf("preferAudioLabel" to strip(audioOpts[i])), null) }
                            }
                        }
                    }
                }
            }

            // ── Subtitles ────────────────────────────────────────────────────
            SectionTitle("Subtitles")
            Column(Modifier.verticalScroll(rememberScrollState())) {
                ChoiceRow("None", isOff) {
                    apply(plan.choice.copy(subtitle = SubChoice.Off))
                    if (!state.exact) state.scopeId?.let { id ->
                        persist { api.savePrefs(id, mapOf("subLang" to "off"), null) }
                    }
                }
                subs.forEachIndexed { i, s ->
                    ChoiceRow(subOpts[i], subSelected(s), subHint(s)) {
                        val track = SubChoice.Track(s.index)
                        apply(plan.choice.copy(subtitle = track))
                        if (!state.exact) state.scopeId?.let { id ->
                            persist { api.savePrefs(id, mapOf("preferSubtitleLabel" to strip(subOpts[i])), null) }
                        }
                    }
                }
                if (state.savedShown) {
                    // The non-null assertion relies on savedShown, which is true only when saved
                    // is non-null. The language name follows the device locale, with its first
                    // letter capitalised.
                    val l = java.util.Locale.forLanguageTag(state.saved!!.language).displayLanguage
                    val name = l.replaceFirstChar { it.uppercase() }
                    ChoiceRow("Saved for this episode · $name · off", isSaved) {
                        apply(plan.choice.copy(subtitle = SubChoice.Saved))
                    }
                }
            }

            // Exact mode: note that the choice is remembered for this episode.
            if (state.exact) {
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Check, null, tint = brand, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text("Remembered for this episode",
                            color = textPrimary, fontWeight = FontWeight.Medium, fontSize = 13.sp)
                        Text("Changes here update what will play.",
                            color = textFaint, fontSize = 12.sp)
                    }
                }
            }

            // ── Global scope only: optionally make the current choice the
            // library default, writing the switch first and then both values. ──
            if (!state.exact && state.scopeId != null) {
                // Keyed on sampleId, so the box resets to unchecked for each new item.
                var makeDefault by remember(state.sampleId) { mutableStateOf(false) }
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    androidx.compose.material3.Checkbox(
                        checked = makeDefault, onCheckedChange = { makeDefault = it },
                        colors = androidx.compose.material3.CheckboxDefaults.colors(
                            checkedColor = brand, uncheckedColor = textFaint, checkmarkColor = Color.Black),
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text("Make this my default for ${displayLibrary(state.scopeId ?: "")}",
                            color = textPrimary, fontWeight = FontWeight.Medium, fontSize = 13.sp)
                        Text("New titles start from whatever you choose now.",
                            color = textFaint, fontSize = 12.sp)
                    }
                }
                // Re-runs on every toggle, but only writes when the box is turned on. Unchecking
                // it writes nothing and undoes nothing.
                LaunchedEffect(makeDefault) {
                    if (makeDefault && state.scopeId != null) {
                        val currentId = state.sampleId
                        // Clamps the planned audio index into the list. With 3 tracks and
                        // plan.audio = 5, track 2 is used. With no tracks, lastIndex -1 becomes 0
                        // and getOrNull returns null, so no audio label is saved.
                        val a = audios.getOrNull(plan.audio.coerceIn(0, audios.lastIndex.coerceAtLeast(0)))
                        val s = if (plan.subtitle != null) null
                            else state.choice?.subtitle
                                ?: if (plan.subtitle == null && defaultSubtitleIndex(plan.streams, state.subtitleMode) == null) SubChoice.Off
                                   else resolvedDefault?.let { it as? SubChoice.Track }
                        // Both writes run in order in one coroutine: the switch is written first,
                        // and if it throws, the prefs are never saved.
                        persist {
                            api.setSwitch(state.scopeId, currentId, true)
                            api.savePrefs(state.scopeId, buildMap {
                                if (a != null) put("preferAudioLabel", strip(shortTrackLabel(a)))
                                // Only an explicit track choice saves a language; anything else,
                                // or a track whose stream has no language, saves "off".
                                put("subLang", when (s) {
                                    is SubChoice.Track -> plan.streams.find { it.index == s.index }?.language ?: "off"
                                    else -> "off"
                                })
                            }, null)
                        }
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title.uppercase(), color = textFaint, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        letterSpacing = 1.6.sp, modifier = Modifier.padding(start = 4.dp, top = 14.dp, bottom = 4.dp))
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, subtitle: String? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(if (selected) brand.copy(alpha = 0.12f) else Color.Transparent)
            .clickable { onClick() }.padding(vertical = 11.dp, horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed width keeps labels aligned whether or not the check is drawn.
        Box(Modifier.width(28.dp), contentAlignment = Alignment.TopStart) {
            if (selected) Icon(Icons.Filled.Check, "Selected", tint = brand, modifier = Modifier.size(18.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(label, color = if (selected) textPrimary else textSecondary,
                fontSize = 15.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) Text(subtitle, color = textFaint, fontSize = 12.sp)
        }
    }
}
