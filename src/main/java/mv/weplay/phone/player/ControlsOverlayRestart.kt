/*
 * Holds every argument of one ControlsOverlay call so that Compose can run it again on
 * recomposition. invoke passes the captured values, the changed, changed1 and defaults masks, and
 * the supplied composer and force to restartControlsOverlay, which draws the overlay. NowPlaying
 * is not among the fields; the overlay reads it from LocalNowPlaying when it draws.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Recomposition callback for the phone player controls overlay; the body is the top-level [restartControlsOverlay]. */
class ControlsOverlayRestart(
    private val position: Long,
    private val onSeek: (Long) -> Unit,
    private val onPlay: () -> Unit,
    private val onPause: () -> Unit,
    private val isMuted: Boolean,
    private val isLive: Boolean,
    private val syncSave: SyncSave?,
    private val onBack: () -> Unit,
    private val onRetry: () -> Unit,
    private val onQuality: () -> Unit,
    private val onAudio: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {

    /**
     * Called by Compose when the overlay recomposes; the captured changed, changed1 and defaults
     * bitmasks are passed back so the same arguments and default-parameter choices apply again.
     */
    override fun invoke(composer: Composer, force: Int) {
        restartControlsOverlay(position, onSeek, onPlay, onPause, isMuted, isLive, syncSave, onBack, onRetry, onQuality, onAudio, modifier, changed, changed1, defaults, composer, force)
    }
}
