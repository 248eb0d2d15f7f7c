/*
 * Builds the "Playing with" track picker for an item: a remembered state holder, a one-line
 * summary and a bottom sheet of choices. rememberPlayingWith creates the state, seeds it from the
 * screen cache, then refreshes the track preference, media info and, in exact mode, the saved
 * subtitle from the Api. PlayingWithLine opens the sheet by setting the state's open flag, which
 * PlayingWithSheet reads before showing anything. Picks go through playingWithSheetApply, and
 * playingWithSheetPersist runs save calls in the sheet's coroutine scope.
 */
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
import androidx.compose.material3.ExperimentalMaterial3Api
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
import kotlinx.coroutines.CoroutineScope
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
    // The state is rebuilt only when sampleId, scopeId or exact changes, so a change to
    // subtitleMode alone keeps the existing instance.
    val s = remember(sampleId, scopeId, exact) {
        PlayingWithState(sampleId, scopeId, exact, subtitleMode).also { fresh ->
            cache.get<PlayingWithState>(key)?.let { c ->
                fresh.pref = c.pref
                fresh.media = c.media
                fresh.saved = c.saved
            }
        }
    }
    // Runs once per state instance and refetches even when the cache supplied values; it is
    // cancelled if the key changes or the caller leaves composition.
    LaunchedEffect(s) {
        s.pref = api.trackPref(scopeId)
        // A failed or null lookup keeps the previous media, either the cached one or null, instead
        // of clearing it.
        s.media = runCatching { api.mediaInfo(user.embyUserId, sampleId) }.getOrNull() ?: s.media
        // In global mode saved is never fetched, so it keeps whatever the cache restored.
        if (exact) s.saved = api.savedSubtitle(user.serverUrl, sampleId)
    }
    // Stores the state object under its key after every successful composition.
    SideEffect { cache.put(key, s) }
    return s
}

/** The collapsed one-line summary. Renders nothing unless it's worth showing. */
@Composable
fun PlayingWithLine(state: PlayingWithState, modifier: Modifier = Modifier) {
    // When not worth showing there is no row and no click target, so the sheet cannot be opened
    // from here.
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
        Text(
            state.summary, color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
        )
        Spacer(Modifier.width(6.dp))
        Text("›", color = textFaint, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** The choice sheet. Applying a row sets the pick for the next play. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayingWithSheet(state: PlayingWithState, api: Api) {
    if (!state.open) return
    // If plan is null the sheet stays hidden even while open is true.
    val plan = state.plan ?: return
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val audios = audioOptions(plan.streams)
    val subs = subtitleOptions(plan.streams)
    val audioOpts = audioLabels(audios)
    val subOpts = subtitleLabels(subs)
    // Active subtitle choice: explicit, else the effective default.
    val activeSub = plan.subtitle
    // The default is resolved only when there is no explicit choice, because an explicit pick
    // overrides it.
    val resolvedDefault = if (activeSub != null) null
        else defaultSubtitleIndex(plan.streams, state.subtitleMode)
    // For example, with no explicit choice, no default track for the subtitle mode and no saved
    // subtitle shown, the sheet marks Off as selected.
    val isOff = activeSub == SubChoice.Off ||
        (activeSub == null && resolvedDefault == null && !state.savedShown)
    // With no explicit choice but a saved subtitle shown, Saved is selected and isOff is false.
    val isSaved = activeSub == SubChoice.Saved ||
        (activeSub == null && state.savedShown)

    // Dismissing only clears the open flag. Any choice already applied stays on the state.
    ModalBottomSheet(onDismissRequest = { state.open = false }, sheetState = sheetState, containerColor = surfaceDark) {
        // The rows are drawn by an overload that receives these derived values and the coroutine
        // scope for saves.
        PlayingWithSheet(state, state.versions, audios, subs, isOff, resolvedDefault, plan, audioOpts, subOpts, api, scope, isSaved, activeSub)
    }
}

internal fun playingWithSheetApply(state: PlayingWithState, next: PlayChoice) {
    // The choice is always kept on the state. Only exact mode also publishes it to PlayChoices.
    state.choice = next
    if (state.exact) PlayChoices.set(next)
}

/**
 * The block runs in the caller's scope, so a scope from rememberCoroutineScope cancels it when the
 * sheet leaves composition.
 */
internal fun playingWithSheetPersist(scope: CoroutineScope, block: suspend () -> Unit) { scope.launch { block() } }

@Composable
internal fun SectionTitle(title: String) {
    Text(title.uppercase(), color = textFaint, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        letterSpacing = 1.6.sp, modifier = Modifier.padding(start = 4.dp, top = 14.dp, bottom = 4.dp))
}

@Composable
internal fun ChoiceRow(label: String, selected: Boolean, subtitle: String? = null, onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the highlight and the ripple follow the
    // rounded corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(if (selected) brand.copy(alpha = 0.12f) else Color.Transparent)
            .clickable { onClick() }.padding(vertical = 11.dp, horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed-width box reserves space for the check mark, so labels line up whether or not
        // a row is selected.
        Box(Modifier.width(28.dp), contentAlignment = Alignment.TopStart) {
            if (selected) Icon(Icons.Filled.Check, "Selected", tint = brand, modifier = Modifier.size(18.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(label, color = if (selected) textPrimary else textSecondary,
                fontSize = 15.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The optional second line appears only when a subtitle is given.
            if (subtitle != null) Text(subtitle, color = textFaint, fontSize = 12.sp)
        }
    }
}
