package mv.weplay.tv.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlin.math.min

/**
 * Pure decisions for the adaptive-quality controller. Bitrates are bits/sec and the ladder is a
 * fixed global set; the controller answers which rung a measured throughput deserves, and nothing
 * here touches ExoPlayer.
 */
object AutoQuality {
    // Global rungs, bps, highest first.
    val RUNGS = intArrayOf(12_000_000, 8_000_000, 5_000_000, 4_000_000, 1_500_000, 700_000)

    /** Grace period for drain-based moves (ms). */
    const val DRAIN_GRACE_MS = 45_000L

    /** Lifetime of a saved sample (ms): one day. */
    const val SAMPLE_TTL_MS = 24 * 60 * 60_000L

    /** Fraction of measured throughput a variant may demand — the buffer runway for estimate error. */
    private const val HEADROOM = 0.7

    /** Fewest throughput estimates before any auto action. */
    const val MIN_ESTIMATES = 3

    /**
     * The current network's transport class. ConnectivityManager failure folds into "unknown".
     */
    fun networkKind(context: Context): String = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // runCatching is inline, so this return leaves networkKind itself with "unknown" when
        // there is no active network or no capabilities.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "unknown"
        // Ethernet is tested before Wi-Fi and cellular, so a network with several transports
        // reports the first match.
        when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "unknown"
        }
    }.getOrDefault("unknown")

    /** The highest RUNGS entry at or under HEADROOM × measured; the lowest rung when nothing fits. */
    fun rungFor(measuredBps: Long): Int =
        RUNGS.firstOrNull { it <= measuredBps * HEADROOM } ?: RUNGS.last()

    /**
     * The stall response. Returns the downgrade target, or null when throughput is fine for the
     * current bitrate or nothing is known yet.
     */
    fun stallTarget(currentBps: Int, measuredBps: Long?): Int? {
        if (measuredBps == null || measuredBps <= 0) return null
        // Example: at 5,000,000 current, measured must reach 7,142,858 bps (× 0.7) to count as
        // fine.
        if (measuredBps * HEADROOM >= currentBps) return null
        // At the lowest rung rungFor returns the current bitrate itself, so takeIf yields null.
        return rungFor(measuredBps).takeIf { it < currentBps }
    }

    /**
     * The drain rule: when the measurement is below the current bitrate, step at least one rung
     * down, further if the measured throughput calls for it. Null = no move.
     */
    fun drainTarget(currentBps: Int, measuredBps: Long?): Int? {
        if (measuredBps == null || measuredBps <= 0) return null
        // Unlike stallTarget, this compares the raw measurement, without HEADROOM.
        if (measuredBps >= currentBps) return null // current rung is fine by budget: local hiccup
        // Snaps an off-ladder current bitrate to the rung at or under it, then takes the rung
        // below that as the one-step move.
        val nextDown = RUNGS.firstOrNull { it <= currentBps }
            ?.let { cur -> RUNGS.firstOrNull { it < cur } }
            ?: return null // already at the lowest rung
        // Example: current 5,000,000, measured 3,000,000: next rung 4,000,000, rungFor gives
        // 1,500,000 (2,100,000 budget), so the move is to 1,500,000.
        return min(nextDown, rungFor(measuredBps))
    }

    /** Damped throughput blend: falls fast (protect the buffer), recovers slowly (no oscillation). */
    fun blend(prev: Long, next: Long): Long =
        if (next <= 0) prev
        else if (prev <= 0) next
        else if (next < prev) (prev * 0.3 + next * 0.7).toLong()
        else (prev * 0.8 + next * 0.2).toLong()
}
