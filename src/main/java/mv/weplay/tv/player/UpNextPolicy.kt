package mv.weplay.tv.player

import mv.weplay.tv.net.Chapter

/**
 * Pure policy math for the Up-Next autoplay (no Compose, no ExoPlayer, no network).
 *
 * Ticks are 10,000,000 per second.
 */
object UpNextPolicy {
    const val TICKS_PER_SEC = 10_000_000L

    /** The card's 15-second countdown before advancing, tick-space. */
    const val COUNTDOWN_TICKS = 150_000_000L // 15s

    /** Last-resort trigger distance from the end when no credits chapter exists. */
    const val FALLBACK_WINDOW_TICKS = 250_000_000L // 25s

    /** Chapter names that mark the credits; case-insensitive substring match. */
    private val CREDITS = Regex("credit|outro|end titles", RegexOption.IGNORE_CASE)

    /**
     * Start of the last credits chapter that lies in the second half of the runtime and more than 5s
     * before the end, or null.
     */
    fun creditsStartTicks(chapters: List<Chapter>, runtimeTicks: Long): Long? {
        if (runtimeTicks <= 0) return null
        // Scanning in reverse returns the latest qualifying chapter.
        for (c in chapters.asReversed()) {
            // Example: for a 2-hour runtime of 72_000_000_000 ticks, the start must fall after
            // 36_000_000_000 and before 71_950_000_000, which is 5s before the end.
            if (CREDITS.containsMatchIn(c.name) &&
                c.startTicks > runtimeTicks / 2 &&
                c.startTicks < runtimeTicks - 50_000_000L
            ) {
                return c.startTicks
            }
        }
        return null
    }

    /**
     * The trigger position: the credits chapter when available, else runtime - 25s, never later than
     * runtime - 25s and never below 0.
     */
    fun triggerTicks(creditsStartTicks: Long?, runtimeTicks: Long): Long {
        if (runtimeTicks <= 0) return Long.MAX_VALUE // no duration → never trigger (live/unknown)
        // Example: for a 20s runtime this clamps to 0, so the card triggers from the start.
        val fallback = (runtimeTicks - FALLBACK_WINDOW_TICKS).coerceAtLeast(0)
        // A credits start later than runtime - 25s is pulled back to that point.
        return if (creditsStartTicks != null) creditsStartTicks.coerceAtMost(fallback) else fallback
    }

    /** Advance deadline: one countdown after the card was shown, but no later than the runtime. */
    fun advanceDeadlineTicks(shownAtTicks: Long, runtimeTicks: Long): Long =
        (shownAtTicks + COUNTDOWN_TICKS).coerceAtMost(runtimeTicks)
}
