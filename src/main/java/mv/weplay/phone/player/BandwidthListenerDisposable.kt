/*
 * Detaches a BandwidthListener from exo when its Compose effect is disposed. It goes through the
 * analytics-listener removal, not removeListener.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Removes the analytics listener on dispose so exo stops calling it.
 */
internal class BandwidthListenerDisposable(val exo: ExoPlayer, val listener: BandwidthListener) : DisposableEffectResult {
    override fun dispose() = exo.removeAnalyticsListener(listener)
}
