/*
 * Draws the phone player's on-screen controls and its sheets and prompts. ControlsOverlay takes
 * the fast-changing values, such as position and callbacks, as parameters. It reads the title,
 * length, play state, trickplay and subtitle button from the LocalNowPlaying composition local.
 * restartControlsOverlay lets ControlsOverlayRestart run the overlay again inside a given
 * Composer. SubtitleMenu, ChoiceSheet and OnlinePickDialog render in PlayerSheet, while
 * UpNextCard, StillWatchingDialog, PlayerPanel and CueText draw over the picture.
 */
package mv.weplay.phone.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mv.weplay.phone.ui.ChoiceRow
import mv.weplay.phone.ui.Chip
import mv.weplay.phone.ui.Glass
import mv.weplay.phone.ui.PrimaryButton
import mv.weplay.phone.ui.SecondaryButton
import mv.weplay.phone.ui.SectionTitle
import mv.weplay.phone.ui.brand
import mv.weplay.phone.ui.errorRed
import mv.weplay.phone.ui.surfaceDark
import mv.weplay.phone.ui.textDim
import mv.weplay.phone.ui.textFaint
import mv.weplay.phone.ui.textPrimary
import mv.weplay.tv.net.OnlineSubtitleOption
import mv.weplay.tv.net.SubCue
import mv.weplay.tv.net.SubtitleTrackInfo
import mv.weplay.tv.net.Trickplay

/** The subtitle timing chip: the current [offsetMs] and how to save it. */
class SyncSave(val offsetMs: Int, val onSave: () -> Unit)

/**
 * What [ControlsOverlay] shows besides its own parameters: the title, the length in ms, whether it
 * plays, the trickplay frames and the Subtitles button. The screen provides it around its
 * [ControlsOverlayRestart] call, whose parameters are the overlay's own.
 */
class NowPlaying(
    val title: String,
    val durationMs: Long,
    val isPlaying: Boolean,
    val trickplay: Trickplay?,
    val subtitles: @Composable () -> Unit,
)

/**
 * With no provider this default applies: empty title, zero length so no slider is shown, not
 * playing, no trickplay, and a subtitles slot that draws nothing.
 */
val LocalNowPlaying = compositionLocalOf { NowPlaying("", 0L, false, null) {} }

/**
 * The body of [ControlsOverlayRestart]: draws [ControlsOverlay] in [composer]. The change and default
 * masks are Compose's own; the overlay's restart group compares its arguments itself.
 */
internal fun restartControlsOverlay(
    position: Long,
    onSeek: (Long) -> Unit,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    isMuted: Boolean,
    isLive: Boolean,
    syncSave: SyncSave?,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onQuality: () -> Unit,
    onAudio: () -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
) {
    // The call leaves out now, so the overlay takes LocalNowPlaying.current from whichever
    // composition the composer belongs to.
    val overlay: @Composable () -> Unit = {
        ControlsOverlay(position, onSeek, onPlay, onPause, isMuted, isLive, syncSave, onBack, onRetry, onQuality, onAudio, modifier)
    }
    // A composable lambda compiles to a (Composer, Int) function, which is how a plain function
    // runs it in the caller's composition.
    @Suppress("UNCHECKED_CAST")
    (overlay as (Composer, Int) -> Unit)(composer, force)
}

/**
 * The player controls: back, title, a muted mark and the sheet buttons on top, play/pause in the
 * middle, the seek bar with trickplay thumbnails at the bottom (LIVE instead, for a live stream). A
 * tap on the video hides or shows them. [onRetry] reloads the stream where it stands.
 */
@Composable
fun ControlsOverlay(
    position: Long,
    onSeek: (Long) -> Unit,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    isMuted: Boolean,
    isLive: Boolean,
    syncSave: SyncSave?,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onQuality: () -> Unit,
    onAudio: () -> Unit,
    modifier: Modifier = Modifier,
    now: NowPlaying = LocalNowPlaying.current,
) {
    // visible and scrub live in this composable's slots: they survive recomposition but reset when
    // the overlay leaves composition.
    var visible by remember { mutableStateOf(true) }
    // scrub holds the drag target in ms while the slider is held, and null otherwise.
    var scrub by remember { mutableStateOf<Long?>(null) }
    // The toggle sits on the outer Box, so even with the controls hidden the area still catches
    // taps, and the next tap shows them again.
    Box(modifier.clickable { visible = !visible }) {
        if (!visible) return@Box
        // A dark scrim behind the controls keeps them readable over bright video.
        Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.35f)))
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            ControlIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
            Text(
                now.title, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
            )
            if (isMuted) Icon(Icons.AutoMirrored.Filled.VolumeOff, "Muted", Modifier.size(20.dp), tint = textDim)
            // A slot for the screen's subtitle control; the default NowPlaying draws nothing here.
            now.subtitles()
            ControlIcon(Icons.Filled.Audiotrack, "Audio", onAudio)
            ControlIcon(Icons.Filled.HighQuality, "Quality", onQuality)
            ControlIcon(Icons.Filled.Refresh, "Retry", onRetry)
        }
        // The icon, its label and its action all follow now.isPlaying, so the button always offers
        // the opposite of the current state.
        Icon(
            if (now.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            if (now.isPlaying) "Pause" else "Play",
            tint = textPrimary,
            modifier = Modifier.align(Alignment.Center).size(72.dp).clip(CircleShape).background(Glass.fillStrong)
                .clickable(onClick = if (now.isPlaying) onPause else onPlay).padding(16.dp),
        )
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp)) {
            // scrub is read into a local once so the rest of this Column sees one value and can
            // use it without the delegate.
            val at = scrub
            // A thumbnail appears only while dragging and only when frameAt finds a frame for that
            // time.
            val frame = at?.let { now.trickplay?.frameAt(it) }
            if (frame != null) {
                Image(frame.asImageBitmap(), contentDescription = null, modifier = Modifier.width(160.dp).align(Alignment.CenterHorizontally))
            }
            // The timing chip appears only when the screen passes a SyncSave, and it shows the
            // offset in ms.
            if (syncSave != null) {
                Chip("Save timing (${syncSave.offsetMs} ms)", selected = false, onClick = syncSave.onSave)
            }
            when {
                // The live branch comes first, so a live stream never shows the slider even when
                // it reports a length.
                isLive -> Text(
                    "LIVE", color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp).clip(RoundedCornerShape(4.dp)).background(errorRed).padding(horizontal = 8.dp, vertical = 2.dp),
                )
                // Unknown length: nothing to seek in.
                now.durationMs > 0 -> {
                    // The fraction is position over length: at 30,000 of 120,000 ms it is 0.25,
                    // and a position past the length stays at 1. Dragging to 0.5 sets scrub to
                    // 60,000. On release the scrub value is sent to onSeek and cleared, so the
                    // slider follows playback again.
                    Slider(
                        value = ((at ?: position).toFloat() / now.durationMs).coerceIn(0f, 1f),
                        onValueChange = { scrub = (it * now.durationMs).toLong() },
                        onValueChangeFinished = { scrub?.let(onSeek); scrub = null },
                        colors = SliderDefaults.colors(thumbColor = brand, activeTrackColor = brand, inactiveTrackColor = Glass.fillStrong),
                    )
                    // The label uses position, not scrub, so it keeps showing the playback time
                    // while dragging.
                    Text("${clock(position)} / ${clock(now.durationMs)}", color = textDim, fontSize = 13.sp)
                }
            }
        }
    }
}

/** A round icon button of the controls' top row. */
@Composable
private fun ControlIcon(icon: ImageVector, description: String, onClick: () -> Unit) {
    Icon(
        icon, description, tint = textPrimary,
        modifier = Modifier.size(40.dp).clip(CircleShape).background(Glass.fill).clickable(onClick = onClick).padding(8.dp),
    )
}

private fun clock(ms: Long): String {
    // Whole seconds, truncated: 3,725,000 ms gives 3725 s and "1:02:05", and 59,999 ms gives
    // "0:59". Below an hour the minutes are not padded.
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** The Subtitles button and its sheet: off, the tracks, timing and the previous save. */
@Composable
fun SubtitleMenu(
    expanded: MutableState<Boolean>,
    tracks: List<SubtitleTrackInfo>,
    selected: SubtitleTrackInfo?,
    manager: SubtitleManager?,
    message: String?,
    onOff: () -> Unit,
    onRestore: () -> Unit,
    onSelect: (SubtitleTrackInfo) -> Unit,
) {
    // The button is always drawn; the sheet exists only while expanded is true.
    ControlIcon(Icons.Filled.Subtitles, "Subtitles") { expanded.value = true }
    if (!expanded.value) return
    // Dismissing the sheet only clears expanded; the selection and offset are kept.
    PlayerSheet(onDismiss = { expanded.value = false }) {
        SectionTitle("Subtitles")
        message?.let { Text(it, color = errorRed, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)) }
        // "Off" is checked exactly when no track is selected.
        ChoiceRow("Off", selected == null, onClick = onOff)
        for (t in tracks) ChoiceRow(t.label, t == selected) { onSelect(t) }
        // The Timing section needs both a manager and a selected track.
        if (manager != null && selected != null) {
            SectionTitle("Timing")
            // Each tap moves manager.offsetMs by 500 ms in that direction, and nothing here bounds
            // it.
            ChoiceRow("Subtitles earlier (−0.5 s)", false) { manager.offsetMs -= 500 }
            ChoiceRow("Subtitles later (+0.5 s)", false) { manager.offsetMs += 500 }
            // This row closes the sheet before calling onRestore.
            if (manager.hasPrevious) ChoiceRow("Use previous save", false) { expanded.value = false; onRestore() }
        }
    }
}

/** A sheet of choices under [title]; the [selected] value is checked. */
@Composable
fun <T> ChoiceSheet(title: String, options: List<Pair<String, T>>, selected: T?, onDismiss: () -> Unit, onPick: (T) -> Unit) {
    PlayerSheet(onDismiss) {
        SectionTitle(title)
        // Rows are checked by equality with selected, so a null selected checks only an option
        // whose value is null.
        for ((label, value) in options) ChoiceRow(label, value == selected) { onPick(value) }
    }
}

/** The online subtitle search: lists the server's options and hands back the one picked. */
@Composable
fun OnlinePickDialog(manager: SubtitleManager, onDismiss: () -> Unit, onPick: (OnlineSubtitleOption) -> Unit) {
    var options by remember { mutableStateOf<List<OnlineSubtitleOption>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on manager, so a new manager starts a new search. Any exception from listOnline
    // becomes null and counts as a failure.
    LaunchedEffect(manager) {
        val list = runCatching { manager.listOnline() }.getOrNull()
        // On failure options still becomes an empty list, so only failed tells a failure from an
        // empty result.
        failed = list == null
        options = list.orEmpty()
    }
    PlayerSheet(onDismiss) {
        SectionTitle("Subtitles online")
        val list = options
        // options is null only before the first result, and failed is tested before emptiness, so
        // a failure shows its own note instead of "No subtitles found.".
        val note = when {
            list == null -> "Searching…"
            failed -> "Couldn’t search right now."
            list.isEmpty() -> "No subtitles found."
            else -> null
        }
        if (note != null) Text(note, color = textDim, fontSize = 14.sp, modifier = Modifier.padding(4.dp))
        // Each row's label is the title followed by the tags, separated by spaces; detail is the
        // row's second line.
        for (o in list.orEmpty()) ChoiceRow("${o.title} ${o.tags.joinToString(" ")}", false, subtitle = o.detail) { onPick(o) }
    }
}

/** The app's bottom sheet, as Playing with draws it, scrolling when its rows are many. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlayerSheet(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surfaceDark) {
        // Scrolling lives inside the sheet, so long track lists stay reachable. The bottom padding
        // keeps the last row clear of the sheet's edge.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 24.dp)) { content() }
    }
}

/** The Up next card shown at the credits. */
@Composable
fun UpNextCard(name: String, modifier: Modifier, onPlay: () -> Unit, onCancel: () -> Unit) {
    // Size and placement come from the caller's modifier; the card only adds its shape, background
    // and padding.
    Column(modifier.clip(RoundedCornerShape(16.dp)).background(surfaceDark).padding(16.dp)) {
        Text("Up next", color = textFaint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(name, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PrimaryButton("Play now", onPlay)
            SecondaryButton("Cancel", onCancel)
        }
    }
}

/** Asked after several episodes played on their own. */
@Composable
fun StillWatchingDialog(onContinue: () -> Unit, onStop: () -> Unit) {
    // The buttons stack vertically under the question, with Continue above Stop.
    PlayerPanel("Still watching?") {
        PrimaryButton("Continue", onContinue)
        Spacer(Modifier.height(12.dp))
        SecondaryButton("Stop", onStop)
    }
}

/** A message over the picture, with its buttons below it. */
@Composable
fun PlayerPanel(message: String, buttons: @Composable () -> Unit) {
    // The panel fills its parent and dims the picture behind it, centering the message and
    // buttons.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).padding(28.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(20.dp))
            buttons()
        }
    }
}

/** A subtitle cue drawn by the app, low over the picture. */
@Composable
fun BoxScope.CueText(cue: SubCue) {
    // The cue sits at the bottom center, 72 dp up and on a dark backing, so it stays readable over
    // bright frames.
    Text(
        cue.text,
        color = textPrimary,
        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp).background(Color(0x99000000)).padding(6.dp),
    )
}
