/*
 * Undoes an AudioReapplyListener registration on an ExoPlayer when the Compose effect that
 * returned this result is disposed.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Removes the listener on dispose so exo stops calling it.
 */
internal class AudioReapplyListenerDisposable(val exo: ExoPlayer, val listener: AudioReapplyListener) : DisposableEffectResult {
    override fun dispose() = exo.removeListener(listener)
}
