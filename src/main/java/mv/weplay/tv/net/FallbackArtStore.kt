package mv.weplay.tv.net

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/**
 * Dedupes + caches fallback art lookups so an item's art is fetched at most once,
 * and concurrent callers for the same item share ONE request.
 */
object FallbackArtStore {
    @Volatile var api: Api? = null
    private val done = ConcurrentHashMap<String, Result<FallbackArt?>>()
    private val inFlight = ConcurrentHashMap<String, CompletableDeferred<FallbackArt?>>()

    suspend fun get(itemId: String): FallbackArt? {
        done[itemId]?.let { return it.getOrDefault(null) }
        val mine = CompletableDeferred<FallbackArt?>()
        // Only the caller whose deferred gets stored fetches; later callers await that one.
        val existing = inFlight.putIfAbsent(itemId, mine)
        if (existing != null) return existing.await()

        val value = api?.fallbackArt(itemId)
        // Cached before leaving inFlight, so a new caller finds either the result or the pending
        // request.
        done[itemId] = Result.success(value)
        inFlight.remove(itemId)
        mine.complete(value)
        return value
    }
}
