package mv.weplay.tv.net

import mv.weplay.tv.data.Prefs

/** Talks to the server's /api endpoints. */
class Api(private val prefs: Prefs) {

    /** Continue-watching items; uses the server playstate when a local profile is active. */
    suspend fun resume(userId: String, parentId: String?): List<Item> {
        val all = resumeUnfiltered(userId, parentId)
        // Kid filtering runs after the server applies its limit of 16, so a filtered list can come
        // back shorter than 16.
        return if (kidList(parentId)) kidSafe(userId, all, true) else all
    }

    private suspend fun resumeUnfiltered(userId: String, parentId: String?): List<Item> {
        if (prefs.activeProfileId != null) {
            // The parentId filter is added only when a parent is given.
            val pq = if (parentId == null) "" else "&parentId=${enc(parentId)}"
            val fields = "PrimaryImageAspectRatio,ProductionYear,Overview," +
                "SeriesInfo,ParentBackdropImageTags,OfficialRating,ChildCount"
            return getItems("/api/playstate/resume?limit=16&fields=$fields$pq")
        }
        val path = "/api/emby/Users/${enc(userId)}/Items/Resume?Limit=16&Recursive=true" +
            "&MediaTypes=Video" +
            "&Fields=PrimaryImageAspectRatio,ProductionYear,Overview,SeriesInfo,ParentBackdropImageTags,OfficialRating,ChildCount" +
            "&EnableImageTypes=Primary,Backdrop,Thumb&ImageTypeLimit=1" + parentParam(parentId)
        // The server's resume list can include items with no saved position, so only items with
        // positionTicks above zero are kept.
        return getItems(path).filter { it.positionTicks > 0 }
    }

    /** Next episodes to watch; uses the server playstate when a local profile is active. */
    suspend fun nextUp(userId: String, parentId: String? = null): List<Item> {
        val all = nextUpUnfiltered(userId, parentId)
        return if (kidList(parentId)) kidSafe(userId, all, true) else all
    }

    private suspend fun nextUpUnfiltered(userId: String, parentId: String?): List<Item> {
        if (prefs.activeProfileId != null) {
            val pq = if (parentId == null) "" else "&parentId=${enc(parentId)}"
            val fields = "PrimaryImageAspectRatio,ProductionYear,Overview," +
                "SeriesInfo,ParentBackdropImageTags,OfficialRating,ChildCount"
            return getItems("/api/playstate/nextup?limit=16&fields=$fields$pq")
        }
        return getItems(
            "/api/emby/Shows/NextUp?UserId=${enc(userId)}&Limit=16" +
            "&Fields=PrimaryImageAspectRatio,ProductionYear,Overview,SeriesInfo," +
            "ParentBackdropImageTags,OfficialRating,ChildCount" +
            "&EnableImageTypes=Primary,Backdrop,Thumb&ImageTypeLimit=1" +
            parentParam(parentId))
    }

    /** Overlays the active profile's playstate (position, played) from the server onto the items. */
    private suspend fun dressed(items: List<Item>): List<Item> {
        // Skips the request when there is no profile or no items, so the ids parameter is never
        // empty.
        if (prefs.activeProfileId == null || items.isEmpty()) return items
        val ids = items.joinToString(",") { it.id }
        val rows = runCatching {
            getObject("/api/playstate/userdata?ids=${enc(ids)}").optJSONObject("items")
        }.getOrNull() ?: return items
        return items.map { item ->
            val row = rows.optJSONObject(item.id) ?: return@map item
            item.copy(
                positionTicks = row.optLong("PlaybackPositionTicks", item.positionTicks),
                played = row.optBoolean("Played", item.played),
                playedPercentage = row.optDouble("PlayedPercentage", item.playedPercentage),
            )
        }
    }

    /** Recently added items of the given types, newest first. */
    suspend fun recentlyAdded(
        userId: String,
        includeTypes: String = "Movie,Series",
        parentId: String? = null,
    ): List<Item> {
        val kid = kidList(parentId)
        val path = "/api/emby/Users/${enc(userId)}/Items?Recursive=true" +
            "&IncludeItemTypes=${enc(includeTypes)}&SortBy=DateCreated&SortOrder=Descending&Limit=20" +
            "&Fields=PrimaryImageAspectRatio,ProductionYear,Overview,SeriesInfo,ParentBackdropImageTags,OfficialRating,ChildCount" +
            "&ImageTypeLimit=1&EnableImageTypes=Primary,Backdrop" + parentParam(parentId) +
            kidRatedParam(kid, includeTypes)
        // The limit of 20 applies before kid filtering, so fewer than 20 items may be returned.
        return getItems(path).let { if (kid) kidSafe(userId, it, true) else it }
    }

    /** Home screen hero slides and rows from the catalog; empty when the request fails. */
    suspend fun catalogHome(): CatalogHome {
        val obj = runCatching { getObject("/api/catalog/home") }.getOrNull() ?: return CatalogHome(emptyList(), emptyList())
        val hero = obj.optJSONArray("hero")
        val kid = getKidProfile()
        // With a kid profile, hero slides whose item fails KidRatings.isKidSafe are dropped.
        val heroSlides = (0 until (hero?.length() ?: 0)).mapNotNull { hero?.optJSONObject(it)?.let(HeroSlide::from) }.filter { !kid || KidRatings.isKidSafe(it.item) }
        val rowsJson = obj.optJSONArray("rows")
        val rows = (0 until (rowsJson?.length() ?: 0)).mapNotNull { i ->
            val o = rowsJson?.optJSONObject(i) ?: return@mapNotNull null
            val rowItems = Item.listFrom(o.optJSONArray("items")).let { if (kid) KidRatings.keep(it) else it }
            // Rows left empty after filtering are omitted. A row without a key gets one from its
            // index, for example "row2".
            if (rowItems.isEmpty()) null else Row(o.optString("key", "row$i"), o.optString("title"), rowItems)
        }
        return CatalogHome(heroSlides, rows)
    }

}
