package mv.weplay.tv.player

import mv.weplay.tv.net.ApiException

/**
 * Budgeted playback auto-retry.
 *
 * A brief network blip shouldn't fling the viewer back to the detail screen, so each stream start gets
 * a few quiet re-`prepare`s at growing delays (3s → 10s → 30s). The budget is *earned back* by
 * [onTick]: after [healthyResetMs] of continuous playback the used count resets to 0, so a one-off
 * blip mid-movie never exhausts it. Pure — no ExoPlayer types.
 */
class StreamRetry(
    private val delaysMs: LongArray = longArrayOf(3_000, 10_000, 30_000),
    private val healthyResetMs: Long = 60_000,
) {
    private var used = 0
    private var playingSince = -1L
    /**
     * Keeps the budget from being earned back more than once per playing streak. It is cleared
     * only when a new streak begins.
     */
    private var streakCounted = false

    /** Delay before the NEXT retry, or null once the budget is spent (surface the error). */
    fun next(): Long? {
        // With the default delays, the fourth call returns null. An empty delaysMs means no retry
        // is ever offered.
        if (used >= delaysMs.size) return null
        playingSince = -1 // a retry is a fresh play attempt; the health streak starts over
        return delaysMs[used++]
    }

    /**
     * Call once per position-poll tick with the current monotonic time and whether we're playing.
     * Returns true exactly once per playing streak, when the streak earns the budget back.
     */
    fun onTick(nowMs: Long, playing: Boolean): Boolean {
        if (!playing) {
            playingSince = -1
            return false
        }
        // The first playing tick only records the streak start. So the earliest reset comes on a
        // later tick at least healthyResetMs after that first one.
        if (playingSince < 0) {
            playingSince = nowMs
            streakCounted = false
            return false
        }
        // Example: a streak starts at 5_000. The budget resets on the first tick at or after
        // 65_000. Later ticks return false until playback stops or next() begins a new attempt.
        if (!streakCounted && nowMs - playingSince >= healthyResetMs) {
            streakCounted = true
            used = 0
            return true
        }
        return false
    }

    /**
     * Restores the full retry budget and clears any streak in progress.
     */
    fun reset() {
        used = 0
        playingSince = -1
        streakCounted = false
    }

    companion object {
        /**
         * A failure worth an auto-retry — transport (status 0 with code "network"), 408, 429, or 5xx.
         * Everything else is terminal and surfaces straight away.
         */
        fun isTransient(e: ApiException): Boolean =
            (e.status == 0 && e.code == "network") || e.status == 408 || e.status == 429 || e.status >= 500

        /** Full-screen trouble copy, device-aware: blames the server when [online], otherwise the
         *  [device]'s own connection. */
        fun troubleMessage(online: Boolean, device: String): String =
            if (online) {
                "WePlay’s server is slow to respond right now. Try again in a moment."
            } else {
                "This $device is offline. Check the connection and try again."
            }

        /** Network-family ExoPlayer error codes live in 2000-2999. */
        fun isNetworkPlaybackError(errorCode: Int): Boolean = errorCode in 2000..2999
    }
}
