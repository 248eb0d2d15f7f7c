package mv.weplay.tv.net

// This file shows part of the Api class: the catalog discovery, people search, posters,
// related titles, single item, season and episode lookups, and next-episode lookup.
// Members used here but declared in other parts of the class:
//   suspend fun getObject(path: String): JSONObject
//   suspend fun getItems(path: String): List<Item>
//   private fun getKidProfile(): Boolean
//   private suspend fun requireKidAllowed(userId: String, itemId: String)
//   private suspend fun dressed(items: List<Item>): List<Item>
//   companion object Companion (encoding helper enc)
class Api {

    /** Discovery data; any failure yields empty lists. */
    suspend fun discover(): Discover {
        return try {
            val body = getObject("/api/catalog/discover")
            Discover(
                trendingTitles = body.optJSONArray("trendingTitles")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }
                } ?: emptyList(),
                popularPeople = body.optJSONArray("popularPeople")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(DiscoverPerson::from) }
                } ?: emptyList(),
                trending = Item.listFrom(body.optJSONArray("trending"))
            )
        } catch (_: Throwable) {
            Discover(emptyList(), emptyList(), emptyList())
        }
    }

    /** People matching the query; failure → []. */
    suspend fun searchPeople(query: String): List<DiscoverPerson> {
        return try {
            // The query is encoded so characters such as & or spaces cannot break the query
            // string.
            val data = getObject("/api/catalog/search/people?q=" + enc(query))
            // A response without a "people" array is treated like a failure and gives an empty
            // list.
            val arr = data.optJSONArray("people") ?: return emptyList()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(DiscoverPerson::from) }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /** Poster entries from the catalog, blank ones dropped; failure → []. */
    suspend fun posters(): List<String> {
        return try {
            val data = getObject("/api/catalog/posters")
            // A missing "posters" array gives an empty list, not an error.
            val arr = data.optJSONArray("posters") ?: return emptyList()
            (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /** Related movies/shows for (mediaType, tmdbId). Failure → []. */
    suspend fun related(mediaType: String, tmdbId: String): List<Item> {
        // The Kid Mode filter runs after the try, so it applies to both the server list and the
        // empty fallback.
        val items = try {
            val raw = getObject(
                "/api/catalog/related?mediaType=${enc(mediaType)}&tmdbId=${enc(tmdbId)}"
            ).optJSONArray("items")
            Item.listFrom(raw)
        } catch (_: Throwable) {
            emptyList()
        }
        // Kid Mode also filters the server response client-side.
        return if (getKidProfile()) KidRatings.keep(items) else items
    }

    /** One movie/episode item by id (fresh state for resume/playback). */
    suspend fun item(userId: String, itemId: String): Item {
        // Kid Mode direct-id defense.
        requireKidAllowed(userId, itemId)
        return itemUnchecked(userId, itemId)
    }

    /**
     * Does no Kid Mode check itself, so callers must run requireKidAllowed first, as item() does.
     */
    private suspend fun itemUnchecked(userId: String, itemId: String): Item {
        val body = getObject(
            "/api/emby/Users/" + enc(userId) + "/Items/" + enc(itemId) +
                "?Fields=Overview,Genres,ProviderIds"
        )
        // The single item is wrapped in a list so it goes through the same dressing as list
        // results, and first() takes it back out.
        return dressed(listOf(Item.from(body))).first()
    }

    suspend fun seasons(userId: String, seriesId: String): List<Item> =
        getItems(
            "/api/emby/Shows/" + enc(seriesId) + "/Seasons?UserId=" + enc(userId) +
                "&Fields=PrimaryImageAspectRatio"
        )

    suspend fun episodes(userId: String, seriesId: String, seasonId: String? = null): List<Item> {
        // Without a seasonId the SeasonId parameter is left out entirely, so the request is not
        // narrowed to one season.
        val seasonPart = if (seasonId != null) "&SeasonId=" + enc(seasonId) else ""
        val path =
            "/api/emby/Shows/" + enc(seriesId) + "/Episodes?UserId=" + enc(userId) +
                "&Fields=Overview,RunTimeTicks,PrimaryImageAspectRatio&ImageTypeLimit=1&EnableImageTypes=Primary" +
                seasonPart
        return dressed(getItems(path))
    }

    /**
     * The episode after the given one in the series episode list returned for
     * AdjacentTo, or null if there is none.
     */
    suspend fun nextEpisode(userId: String, seriesId: String, episodeId: String): Item? {
        val all = getItems(
            "/api/emby/Shows/" + enc(seriesId) + "/Episodes?UserId=" + enc(userId) +
                "&AdjacentTo=" + enc(episodeId) +
                "&Fields=Overview,RunTimeTicks&ImageTypeLimit=1&EnableImageTypes=Primary"
        )
        // The next episode is the entry right after the current one.
        val currentIndex = all.indexOfFirst { it.id == episodeId }
        // Null when the episode is missing from the list or is the last entry. For example, with 3
        // entries and the current one at index 2, index 3 is past the end, so the result is null.
        if (currentIndex >= 0 && currentIndex + 1 < all.size) return all[currentIndex + 1]
        return null
    }
}
