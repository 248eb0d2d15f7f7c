package mv.weplay.tv.player

/**
 * Counts back-to-back auto-advances without user interaction, so the player can ask for a
 * confirm before advancing once the streak is long enough. In-memory only: app death resets it.
 */
object AutoAdvanceStreak {
    private const val ASK_AFTER = 3
    private var count = 0

    /**
     * Record how the episode that just ran went: a passive episode extends the streak, an
     * interaction restarts it at one.
     */
    fun record(interactedThisEpisode: Boolean) {
        // After an interacted episode the count is 1, so two more passive episodes reach ASK_AFTER
        // (3) and the confirm shows.
        count = if (interactedThisEpisode) 1 else count + 1
    }

    /** Whether the next auto-play should show the confirm. */
    fun shouldAsk(): Boolean = count >= ASK_AFTER

    fun reset() { count = 0 }
}
