package mv.weplay.tv.player

/**
 * The readings a persisted bandwidth estimate is derived from. A value is only reported once at
 * least three real readings exist, so a single early reading is never saved on its own.
 */
class BandwidthReadings {
    var latest = 0L
        private set
    var count = 0
        private set
    var savedAt = 0L // wall-clock ms of the last persist

    fun add(bps: Long) {
        latest = bps
        // Only positive readings count toward the three; measured() also stays null while the
        // latest reading is not positive.
        if (bps > 0) count++
    }

    /** The qualified reading, or null until three real readings exist. */
    fun measured(): Long? = latest.takeIf { count >= AutoQuality.MIN_ESTIMATES && it > 0 }

    /** A fresh estimate was just persisted: the next one needs new readings. */
    fun reset() {
        latest = 0L
        count = 0
    }
}
