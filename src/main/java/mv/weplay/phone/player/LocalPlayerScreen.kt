/*
 * Plays a finished download straight from its file. localMedia allows playback only when the
 * DownloadCenter record is DONE, offline play is allowed and the file exists; it also loads the
 * optional sidecar VTT cues. localPlayer builds and starts an ExoPlayer for that file.
 * LocalPlayerScreen remembers both per item and variant, pauses on ON_STOP and releases the player
 * when its effect ends. It also polls the position every 200 ms and draws the matching cue over a
 * PlayerView.
 */
package mv.weplay.phone.player

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File
import kotlinx.coroutines.delay
import mv.weplay.phone.download.DownloadCenter
import mv.weplay.phone.ui.Glass
import mv.weplay.phone.ui.SecondaryButton
import mv.weplay.phone.ui.textPrimary
import mv.weplay.tv.download.DownloadState
import mv.weplay.tv.net.SubCue
import mv.weplay.tv.net.Vtt

/** A download that may be played now: its file and the cues of its sidecar English subtitle. */
internal class LocalMedia(val file: File, val cues: List<SubCue>)

/**
 * The finished download of [itemId]/[variant], or null when it isn't finished, its file is gone,
 * or offline play is locked (no entitlement check within the last 7 days).
 */
internal fun localMedia(itemId: String, variant: String?): LocalMedia? {
    /**
     * A record that exists but is not DONE, or any record while canPlayOffline is false, gives
     * null just as a missing record does.
     */
    val rec = DownloadCenter.find(itemId, variant)
        ?.takeIf { it.state == DownloadState.DONE && DownloadCenter.canPlayOffline() } ?: return null
    /**
     * fileFor may return null, and a path whose file has been deleted also gives null.
     */
    val file = DownloadCenter.fileFor(rec)?.takeIf { it.exists() } ?: return null
    /**
     * A subtitle file that can't be read or parsed becomes null and then an empty cue list, so
     * playback goes ahead without subtitles.
     */
    val cues = rec.subtitlePath?.let { runCatching { Vtt.parse(File(it).readText()) }.getOrNull() }
    return LocalMedia(file, cues.orEmpty())
}

/** A player for [media]'s file, started. */
internal fun localPlayer(context: Context, media: LocalMedia): ExoPlayer = ExoPlayer.Builder(context).build().apply {
    // The player is prepared and playing when returned; the caller owns it and must release it.
    setMediaItem(MediaItem.fromUri(Uri.fromFile(media.file)))
    prepare()
    play()
}

/**
 * Plays the downloaded [itemId]/[variant] from its file (no server involved), with the player's
 * own controls and the sidecar subtitle drawn over it. [onBack] leaves.
 */
@Composable
fun LocalPlayerScreen(itemId: String, variant: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    val media = remember(itemId, variant) { localMedia(itemId, variant) }
    // Keyed on media, so a different item or variant builds a new player, and null media gives a
    // null player.
    val exo = remember(media) { media?.let { localPlayer(context, it) } }
    val lifecycleOwner = LocalLifecycleOwner.current
    // When exo or lifecycleOwner changes, onDispose of the previous run removes the old observer
    // and releases the old player before the new run registers again.
    DisposableEffect(exo, lifecycleOwner) {
        // Playback pauses when the app goes to the background.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) exo?.pause() }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Leaving the screen or switching media therefore always frees the player that this
            // effect saw.
            exo?.release()
        }
    }
    var position by remember { mutableLongStateOf(0L) }
    // The loop stops only when the effect is cancelled, that is when exo changes or the screen
    // leaves; with a null exo it never starts. A cue can therefore appear up to 200 ms late.
    LaunchedEffect(exo) {
        while (exo != null) {
            position = exo.currentPosition
            delay(200)
        }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Testing media as well lets the code below use media.cues without a null check.
        if (exo == null || media == null) {
            PlayerPanel("This download can’t be played right now.") { SecondaryButton("Back", onBack) }
            return@Box
        }
        // keepScreenOn stops the display from sleeping while the view is shown, and update
        // attaches exo to the view.
        AndroidView(
            factory = { PlayerView(it).apply { keepScreenOn = true } },
            update = { it.player = exo },
            modifier = Modifier.fillMaxSize(),
        )
        // Nothing is drawn when no cue covers the current position, which includes an empty cue
        // list.
        media.cues.cueAt(position)?.let { CueText(it) }
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary,
            modifier = Modifier.align(Alignment.TopStart).padding(12.dp).size(40.dp).clip(CircleShape)
                .background(Glass.fill).clickable(onClick = onBack).padding(8.dp),
        )
    }
}
