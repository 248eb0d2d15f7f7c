package mv.weplay.phone.ui

/**
 * LRU-bounded cache (at most 48 entries) of the most recent screen payload
 * per key. Last-writer-wins.
 */
class ScreenCache {
    /**
     * Access order means a get also refreshes an entry. Adding a 49th entry evicts the least
     * recently used one.
     */
    private val map = object : LinkedHashMap<String, Any>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Any>?): Boolean = size > 48
    }

    /**
     * The cast is unchecked, so asking for the wrong T fails only where the caller uses the value.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String): T? = synchronized(map) { map[key] } as T?

    fun put(key: String, value: Any) {
        synchronized(map) { map[key] = value }
    }
}
