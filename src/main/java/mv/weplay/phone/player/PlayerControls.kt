package mv.weplay.phone.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import mv.weplay.tv.net.OnlineSubtitleOption
import mv.weplay.tv.net.SubCue
import mv.weplay.tv.net.SubtitleTrackInfo
import mv.weplay.tv.net.Trickplay

/** The subtitle timing chip: the current [offsetMs] and how to save it. */
class SyncSave(val offsetMs: Int, val onSave: () -> Unit)

/**
 * The player controls: back, title and the sheet buttons on top, play/pause in the middle, the
 * seek bar with trickplay thumbnails at the bottom. A tap on the video hides or shows them.
 */
@Composable
fun ControlsOverlay(
    title: String,
    position: Long,
    durationMs: Long,
    isPlaying: Boolean,
    trickplay: Trickplay?,
    onSeek: (Long) -> Unit,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    syncSave: SyncSave?,
    onBack: () -> Unit,
    onQuality: () -> Unit,
    onAudio: () -> Unit,
    onChapters: (() -> Unit)?,
    subtitles: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    var visible by remember { mutableStateOf(true) }
    var scrub by remember { mutableStateOf<Long?>(null) }
    Box(modifier.clickable { visible = !visible }) {
        if (!visible) return@Box
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Back") }
            Text(title, color = Color.White, modifier = Modifier.weight(1f))
            subtitles()
            TextButton(onClick = onAudio) { Text("Audio") }
            TextButton(onClick = onQuality) { Text("Quality") }
            if (onChapters != null) TextButton(onClick = onChapters) { Text("Chapters") }
        }
        Button(onClick = if (isPlaying) onPause else onPlay, modifier = Modifier.align(Alignment.Center)) {
            Text(if (isPlaying) "Pause" else "Play")
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp)) {
            val at = scrub
            val frame = at?.let { trickplay?.frameAt(it) }
            if (frame != null) {
                Image(frame.asImageBitmap(), contentDescription = null, modifier = Modifier.width(160.dp).align(Alignment.CenterHorizontally))
            }
            if (syncSave != null) {
                TextButton(onClick = syncSave.onSave) { Text("Save timing (${syncSave.offsetMs} ms)") }
            }
            // Live or unknown length: nothing to seek in.
            if (durationMs > 0) {
                Slider(
                    value = ((at ?: position).toFloat() / durationMs).coerceIn(0f, 1f),
                    onValueChange = { scrub = (it * durationMs).toLong() },
                    onValueChangeFinished = { scrub?.let(onSeek); scrub = null },
                )
                Text("${clock(position)} / ${clock(durationMs)}", color = Color.White)
            }
        }
    }
}

private fun clock(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** The Subtitles button and its menu: off, the tracks, timing and the previous save. */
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
    Box {
        TextButton(onClick = { expanded.value = true }) { Text("Subtitles") }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            message?.let { DropdownMenuItem(text = { Text(it) }, onClick = {}, enabled = false) }
            DropdownMenuItem(text = { Text(if (selected == null) "✓ Off" else "Off") }, onClick = onOff)
            for (t in tracks) {
                DropdownMenuItem(text = { Text(if (t == selected) "✓ ${t.label}" else t.label) }, onClick = { onSelect(t) })
            }
            if (manager != null && selected != null) {
                DropdownMenuItem(text = { Text("Subtitles earlier (−0.5 s)") }, onClick = { manager.offsetMs -= 500 })
                DropdownMenuItem(text = { Text("Subtitles later (+0.5 s)") }, onClick = { manager.offsetMs += 500 })
                if (manager.hasPrevious) {
                    DropdownMenuItem(text = { Text("Use previous save") }, onClick = { expanded.value = false; onRestore() })
                }
            }
        }
    }
}

/** A plain list of choices; the [selected] value is ticked. */
@Composable
fun <T> ChoiceDialog(title: String, options: List<Pair<String, T>>, selected: T?, onDismiss: () -> Unit, onPick: (T) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for ((label, value) in options) {
                    TextButton(onClick = { onPick(value) }) { Text(if (value == selected) "✓ $label" else label) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/** The online subtitle search: lists the server's options and hands back the one picked. */
@Composable
fun OnlinePickDialog(manager: SubtitleManager, onDismiss: () -> Unit, onPick: (OnlineSubtitleOption) -> Unit) {
    var options by remember { mutableStateOf<List<OnlineSubtitleOption>?>(null) }
    var failed by remember { mutableStateOf(false) }
    LaunchedEffect(manager) {
        val list = runCatching { manager.listOnline() }.getOrNull()
        failed = list == null
        options = list.orEmpty()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Subtitles online") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                val list = options
                when {
                    list == null -> Text("Searching…")
                    failed -> Text("Couldn’t search right now.")
                    list.isEmpty() -> Text("No subtitles found.")
                    else -> for (o in list) {
                        TextButton(onClick = { onPick(o) }) {
                            Text("${o.title} ${o.tags.joinToString(" ")}\n${o.detail}")
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/** The Up next card shown at the credits. */
@Composable
fun UpNextCard(name: String, modifier: Modifier, onPlay: () -> Unit, onCancel: () -> Unit) {
    Card(modifier) {
        Column(Modifier.padding(12.dp)) {
            Text("Up next")
            Text(name)
            Row {
                Button(onClick = onPlay) { Text("Play now") }
                TextButton(onClick = onCancel) { Text("Cancel") }
            }
        }
    }
}

/** Asked after several episodes played on their own. */
@Composable
fun StillWatchingDialog(onContinue: () -> Unit, onStop: () -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Still watching?") },
        confirmButton = { Button(onClick = onContinue) { Text("Continue") } },
        dismissButton = { TextButton(onClick = onStop) { Text("Stop") } },
    )
}

/** A subtitle cue drawn by the app, low over the picture. */
@Composable
fun BoxScope.CueText(cue: SubCue) {
    Text(
        cue.text,
        color = Color.White,
        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp).background(Color(0x99000000)).padding(6.dp),
    )
}
