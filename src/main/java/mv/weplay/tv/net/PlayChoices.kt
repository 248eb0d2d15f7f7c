package mv.weplay.tv.net

/**
 * Holds the most recent playback choice. Only one choice is kept; it expires after
 * 30 minutes and is only handed out for the item it was made for.
 */
object PlayChoices {
    /**
     * 30 × 60,000 ms = 1,800,000 ms.
     */
    private const val TTL_MS = 30 * 60_000L
    private var current: Pair<PlayChoice, Long>? = null

    @Synchronized
    fun set(choice: PlayChoice) {
        current = choice to System.currentTimeMillis()
    }

    /** The pending choice for [itemId], or null. */
    @Synchronized
    fun get(itemId: String): PlayChoice? {
        val (choice, at) = current ?: return null
        if (choice.itemId != itemId) return null
        // Expiry is checked only here, for the matching item; a stale choice for another item
        // stays held until set or clear replaces it.
        if (System.currentTimeMillis() - at > TTL_MS) {
            current = null
            return null
        }
        return choice
    }

    /** Drop the pending choice if it is for [itemId]. */
    @Synchronized
    fun clear(itemId: String) {
        if (current?.first?.itemId == itemId) current = null
    }
}
