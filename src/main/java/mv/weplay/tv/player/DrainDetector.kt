package mv.weplay.tv.player

import kotlin.collections.ArrayDeque

/**
 * Observes (wall-clock, buffered-ahead) pairs from playback and answers one question: has the
 * buffered runway been draining for long enough to downgrade?
 *
 * Across a trailing WINDOW_MS, the runway must end below LOW_WATER_MS, must have fallen by at
 * least MIN_DROP_MS from the window's first sample, and must never have risen more than a small
 * margin above that first sample.
 */
class DrainDetector {
    // Parallel series of samples: the runway in ms at each sampled wall-clock time.
    private val times = ArrayDeque<Long>()
    private val aheads = ArrayDeque<Long>()

    /**
     * Trimming only checks the front, so it relies on nowMs never decreasing between pushes.
     */
    fun push(nowMs: Long, aheadMs: Long) {
        times.addLast(nowMs)
        aheads.addLast(aheadMs)
        // Trim past the window, keeping 5s of extra history.
        while (times.isNotEmpty() && times.first() < nowMs - WINDOW_MS - 5_000) {
            // Both deques shrink together so index i always pairs a time with its runway.
            times.removeFirst(); aheads.removeFirst()
        }
    }

    fun draining(nowMs: Long): Boolean {
        if (times.isEmpty()) return false
        // Only a low runway counts.
        if (aheads.last() >= LOW_WATER_MS) return false
        // The window's oldest sample, with 1s of grace; the samples must span nearly the full window.
        val start = times.indexOfFirst { nowMs - it <= WINDOW_MS + 1_000 }
        // Example: with WINDOW_MS at 20,000, the samples from start to the latest must span at
        // least 19,000 ms.
        if (start < 0 || times.last() - times[start] < WINDOW_MS - 1_000) return false
        val startAhead = aheads[start]
        // Any sample noticeably above the starting runway means it is not a steady drain.
        for (i in start until aheads.size) {
            // Rises of up to 3,000 ms above the starting runway are tolerated.
            if (aheads[i] > startAhead + 3_000) return false
        }
        // Example: start 16,000, latest 11,000: a 5,000 drop meets MIN_DROP_MS, and 11,000 is
        // under LOW_WATER_MS.
        return startAhead - aheads.last() >= MIN_DROP_MS
    }

    fun reset() { times.clear(); aheads.clear() }

    private companion object {
        const val WINDOW_MS = 20_000L
        const val LOW_WATER_MS = 15_000L
        const val MIN_DROP_MS = 4_000L
    }
}
