/*
 * Builds the "Playing with" sheet and handles the picks made in it. Every click follows the same
 * order. First, playingWithSheetApply receives a PlayChoice built for the plan's version. Next,
 * the in-memory state.pref is updated. Finally, playingWithSheetPersist launches a suspend save,
 * which uses state.scopeId in the save functions shown. Version and audio rows are marked from the
 * plan, and subtitle rows from subOff, subSaved and playingWithSheetSubSelected. Track rows use
 * the PlayingWithAudioClick and PlayingWithSubtitleClick objects, which call the two picked
 * functions at the end of the file.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import mv.weplay.tv.net.Api
import mv.weplay.tv.net.PlayChoice
import mv.weplay.tv.net.StreamInfo
import mv.weplay.tv.net.SubChoice
import mv.weplay.tv.net.TrackPlan
import mv.weplay.tv.net.TrackPref
import mv.weplay.tv.net.VersionInfo
import mv.weplay.tv.net.versionHint
import mv.weplay.tv.net.versionTitle

/** Content of the "Playing with" sheet: version, audio and subtitle pickers. A pick is applied
 *  right away and, where it names a language or resolution, stored as the track preference. */
@Composable
internal fun ColumnScope.PlayingWithSheet(
    state: PlayingWithState,
    versions: List<VersionInfo>,
    audio: List<StreamInfo>,
    subs: List<StreamInfo>,
    subOff: Boolean,
    defaultSub: Int?,
    plan: TrackPlan,
    audioNames: List<String>,
    subNames: List<String>,
    api: Api,
    scope: CoroutineScope,
    subSaved: Boolean,
    active: SubChoice?,
) {
    // The sheet scrolls on its own, and the navigation bar padding keeps the last row above the
    // system bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp).padding(bottom = 16.dp).navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Playing with", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // The per-title note appears only when state.exact is set and the scope id is the sample
        // id itself; every other case gets the every-episode note.
        Text(
            if (state.exact && state.scopeId == state.sampleId)
                "Remembered for this title on all your devices."
            else "Remembered for every episode, on all your devices.",
            color = textFaint, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
        )

        // A single version offers no choice, so the section is hidden.
        if (versions.size > 1) {
            SectionTitle("Version")
            versions.forEach { v ->
                val hint = versionHint(v, versions, state.canShow4k).takeIf { it.isNotBlank() }
                // A version row is marked when its id equals the plan's media source id, so the
                // mark follows what is playing rather than the last click.
                ChoiceRow(
                    label = versionTitle(v, versions),
                    selected = v.id == plan.mediaSourceId,
                    subtitle = hint,
                    onClick = {
                        // A concrete subtitle track is dropped for the new version (its index may
                        // differ); sub off and a saved sub carry over unchanged.
                        val keep = state.choice.subtitle?.takeIf { it !is SubChoice.Track }
                        playingWithSheetApply(state, PlayChoice(state.sampleId, v.id, subtitle = keep))
                        if (v.height > 0) {
                            // versionHint holds the height as text, so a 2160-high version stores
                            // "2160". Versions with no positive height are applied but leave the
                            // preference as it is.
                            state.pref = (state.pref ?: TrackPref()).copy(versionHint = v.height.toString())
                            // The save is launched after state.pref is updated, so the sheet
                            // reflects the choice without waiting for the network.
                            playingWithSheetPersist(scope) { saveHeightPref(api, state, v) }
                        }
                    },
                )
            }
        }

        // With a single audio track there's no real choice, so the section is hidden.
        if (audio.size > 1) {
            // An audio row is marked when its stream index equals plan.audioIndex.
            SectionTitle("Audio")
            // audioNames is read by the same index as audio, so both lists must have the same
            // length.
            audio.forEachIndexed { i, a ->
                ChoiceRow(audioNames[i], a.index == plan.audioIndex, null, onClick = PlayingWithAudioClick(state, plan, a, api, scope))
            }
        }

        // Subtitles always appear, since Off is a choice even with no tracks.
        SectionTitle("Subtitles")
        // Each pick is applied now and stored as the subtitle rule; a concrete track records
        // its language.
        ChoiceRow("Off", subOff, null, onClick = {
            playingWithSheetApply(state, state.choice.copy(mediaSourceId = plan.mediaSourceId, subtitle = SubChoice.Off))
            state.pref = (state.pref ?: TrackPref()).copy(subMode = "off", subLang = null, subForced = false)
            playingWithSheetPersist(scope) { saveSubOffPref(api, state) }
        })
        // This row is shown only while a saved subtitle exists, and it is stored as the "eng"
        // language.
        state.saved?.let {
            // This row's mark comes from subSaved, because playingWithSheetSubSelected never marks
            // a track row for a saved choice.
            ChoiceRow("English", subSaved, "Saved for this title", onClick = {
                playingWithSheetApply(state, state.choice.copy(mediaSourceId = plan.mediaSourceId, subtitle = SubChoice.Saved))
                state.pref = (state.pref ?: TrackPref()).copy(subMode = "on", subLang = "eng", subForced = false)
                playingWithSheetPersist(scope) { saveEnglishPref(api, state) }
            })
        }
        // subNames is read by the same index as subs, so both lists must have the same length.
        subs.forEachIndexed { i, s ->
            ChoiceRow(
                subNames[i], playingWithSheetSubSelected(active, state, defaultSub, s),
                null,
                onClick = PlayingWithSubtitleClick(state, plan, s, api, scope),
            )
        }
        // A fixed footnote that points to the player for finding subtitles online.
        Text(
            "More in the player: Subtitles → Find subtitles online.",
            color = textFaint, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, top = 6.dp),
        )
    }
}

/** Which subtitle row is active: prefer the loaded SubChoice, else fall back to the stored pref. */
private fun playingWithSheetSubSelected(choice: SubChoice?, st: PlayingWithState, default: Int?, s: StreamInfo): Boolean = when (choice) {
    is SubChoice.Track -> choice.index == s.index
    // Off and Saved mark no track row; their own rows take subOff and subSaved.
    SubChoice.Off -> false
    SubChoice.Saved -> false
    // With no loaded choice, a Track pick in the sheet marks the picked track's row.
    null -> when (val picked = st.choice.subtitle) {
        is SubChoice.Track -> picked.index == s.index
        // The sheet's own pick follows the same rule as a loaded choice: only a Track pick can
        // mark a track row.
        SubChoice.Off -> false
        SubChoice.Saved -> false
        null -> {
            // The pref is copied into a local val so that the null check on pref?.subLang
            // smart-casts it for the rest of the condition. For example, a rule with subMode "on"
            // and subLang "eng" marks a row whose language is "ENG" only when defaultSub equals
            // that row's index. A null subMode also passes the not-off test.
            val pref = st.pref
            // With nothing loaded and no pick made, a row is marked only when the stored rule is
            // on with a language, the row's language equals the stored (lowercased) one in any
            // case, and the row is the default track.
            pref?.subLang != null && pref.subMode != "off" && s.language.equals(pref.subLang, ignoreCase = true) &&
                default == s.index
        }
    }
}

/** The audio row: apply [info] now and store its language as this scope's audio rule. */
internal fun onPlayingWithAudioPicked(state: PlayingWithState, plan: TrackPlan, info: StreamInfo, api: Api, scope: CoroutineScope) {
    // The copy keeps the current subtitle and pins the version to the plan's, changing only the
    // audio index.
    playingWithSheetApply(state, state.choice.copy(mediaSourceId = plan.mediaSourceId, audioIndex = info.index))
    // Rule: this series/movie's audio language.
    info.language?.let { lang ->
        state.pref = (state.pref ?: TrackPref()).copy(audioLang = lang.lowercase())
        // The preference keeps the language lowercased, while the persist call
        // gets it as the track reports it. A track with no language is applied but
        // not stored.
        playingWithSheetPersist(scope) { saveAudioLangPref(api, state, lang) }
    }
}

/** A subtitle track row: apply [info] now and store its language (and forced flag) as the rule. */
internal fun onPlayingWithSubtitlePicked(state: PlayingWithState, plan: TrackPlan, info: StreamInfo, api: Api, scope: CoroutineScope) {
    // Same shape as the audio pick: it keeps the audio, pins the version and replaces the subtitle
    // with this track's index.
    playingWithSheetApply(state, state.choice.copy(mediaSourceId = plan.mediaSourceId, subtitle = SubChoice.Track(info.index)))
    // A track with no language is applied but leaves state.pref and the stored rule as they are.
    info.language?.let { lang ->
        state.pref = (state.pref ?: TrackPref()).copy(subMode = "on", subLang = lang.lowercase(), subForced = info.isForced)
        // subForced copies the track's forced flag, so a forced track is stored as
        // such.
        playingWithSheetPersist(scope) { saveSubtitleTrackPref(api, state, lang, info) }
    }
}
