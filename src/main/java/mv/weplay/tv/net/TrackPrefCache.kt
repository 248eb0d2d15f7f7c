package mv.weplay.tv.net

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-lifetime TrackPref cache; entries expire after TTL_MS.
 */
internal object TrackPrefCache {
    /**
     * Five minutes, i.e. 300_000 ms.
     */
    private const val TTL_MS = 5 * 60_000L
    /**
     * Holds each pref with its write time; a null pref is stored too, so it reads back as a fresh
     * null rather than a miss.
     */
    private val map = ConcurrentHashMap<String, Pair<TrackPref?, Long>>()

    /** Returns (cached pref, whether a fresh entry was found). */
    fun get(key: String): Pair<TrackPref?, Boolean> {
        val e = map[key] ?: return null to false
        // An entry older than TTL_MS reads as a miss but stays in the map until put overwrites it.
        return if (System.currentTimeMillis() - e.second > TTL_MS) null to false else e.first to true
    }

    fun put(key: String, pref: TrackPref?) {
        map[key] = pref to System.currentTimeMillis()
    }
}
