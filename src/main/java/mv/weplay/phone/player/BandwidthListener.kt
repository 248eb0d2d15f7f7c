/*
 * Feeds each positive bitrate estimate from the player into the shared readings, and once enough
 * estimates exist, saves the latest one in prefs under the current network kind, at most once
 * every 30 seconds.
 */
package mv.weplay.phone.player

import android.content.Context
import android.os.SystemClock

import androidx.media3.exoplayer.analytics.AnalyticsListener

import mv.weplay.tv.data.Prefs
import mv.weplay.tv.player.AutoQuality
import mv.weplay.tv.player.BandwidthReadings

/** AnalyticsListener piping ExoPlayer's bandwidth estimates into [bw] + Prefs cache. */
internal class BandwidthListener(
    private val bw: BandwidthReadings,
    private val prefs: Prefs,
    private val context: Context,
) : AnalyticsListener {

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long,
    ) {
        // A zero or negative estimate is dropped, so it is neither counted nor saved.
        if (bitrateEstimate <= 0L) return
        bw.add(bitrateEstimate)
        val now = SystemClock.uptimeMillis()
        // The throttle uses savedAt, which is stored on bw. For example, savedAt 10_000 and now
        // 45_000 saves, while now 39_000 waits.
        if (bw.count >= AutoQuality.MIN_ESTIMATES && now - bw.savedAt > 30_000L) {
            bw.savedAt = now
            prefs.rememberBandwidth(AutoQuality.networkKind(context), bitrateEstimate)
        }
    }
}
