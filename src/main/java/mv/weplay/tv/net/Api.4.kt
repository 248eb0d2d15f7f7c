package mv.weplay.tv.net

import java.util.concurrent.ConcurrentHashMap

// This file holds part of the Api class: the hero slide and announcement queries, genre and browse
// listings, and the paged fetch used for kid-safe browsing. Members used here but declared in other parts:
//   suspend fun getObject(path: String): JSONObject
//   suspend fun getItems(path: String): List<Item>
//   fun kidList(parentId: String?): Boolean
//   suspend fun kidSafe(userId: String, items: List<Item>, ownRatingsFetched: Boolean): List<Item>
//   private fun kidRatedParam(kid: Boolean, includeTypes: String): String
//   suspend fun genres(userId: String, type: String, parentId: String? = null): List<String>
//   companion object
class Api(private val c: Client) {

    // ── Emby ──

    suspend fun embyHero(userId: String, parentId: String?): List<HeroSlide> {
        val kid = kidList(parentId)
        val url = "/api/emby/Users/${enc(userId)}/Items?Recursive=true" +
            "&IncludeItemTypes=Movie&SortBy=Random&MinCommunityRating=7&Limit=12" +
            "&Fields=Overview,ProductionYear,CommunityRating,OfficialRating" +
            "&EnableImageTypes=Backdrop,Logo,Primary&ImageTypeLimit=1" +
            parentParam(parentId) + kidRatedParam(kid, "Movie")
        var items = getItems(url)
        if (kid) items = kidSafe(userId, items, true)
        // Slides need a backdrop; up to 8 are kept from the 12 fetched.
        return items.filter { it.backdropTag != null }
            .take(8)
            .map { HeroSlide(item = it, title = it.name, overview = it.overview, year = it.year) }
    }

    /**
     * Any failure or a blank message gives null.
     */
    suspend fun announcement(): String? = runCatching {
        val o = getObject("/api/announcement")
        o.optJSONObject("announcement")?.optString("message")?.takeIf { it.isNotBlank() }
    }.getOrNull()

    suspend fun genre(userId: String, genre: String, parentId: String? = null): List<Item> {
        val kid = kidList(parentId)
        val url = "/api/emby/Users/${enc(userId)}/Items?Recursive=true" +
            "&IncludeItemTypes=Movie&Genres=${enc(genre)}" +
            "&SortBy=CommunityRating,SortName&SortOrder=Descending&Limit=24" +
            "&Fields=PrimaryImageAspectRatio,ProductionYear,Overview,SeriesInfo," +
            "ParentBackdropImageTags,OfficialRating,ChildCount&ImageTypeLimit=1&EnableImageTypes=Primary" +
            parentParam(parentId) + kidRatedParam(kid, "Movie")
        val items = getItems(url)
        return if (kid) kidSafe(userId, items, true) else items
    }

    suspend fun browse(
        userId: String,
        type: String,
        sortBy: String = "DateCreated",
        sortOrder: String = "Descending",
        genre: String? = null,
        years: String? = null,
        minRating: Double? = null,
        startIndex: Int = 0,
        parentId: String? = null,
    ): BrowsePage {
        val kid = kidList(parentId)
        val base = buildString {
            append("/api/emby/Users/").append(enc(userId))
            append("/Items?Recursive=true&IncludeItemTypes=").append(enc(type))
            append("&SortBy=").append(enc(sortBy)).append("&SortOrder=").append(enc(sortOrder))
            append("&Limit=200")
            append("&Fields=PrimaryImageAspectRatio,ProductionYear,Overview,SeriesInfo,ParentBackdropImageTags,OfficialRating,ChildCount&ImageTypeLimit=1&EnableImageTypes=Primary")
            if (genre != null) append("&Genres=").append(enc(genre))
            if (years != null) append("&Years=").append(enc(years))
            if (minRating != null) append("&MinCommunityRating=").append(minRating)
            if (parentId != null) append("&ParentId=").append(enc(parentId))
            append(kidRatedParam(kid, type))
        }
        if (kid) return kidBrowse(userId, base, startIndex)
        val obj = getObject("$base&StartIndex=$startIndex")
        val items = Item.listFrom(obj.optJSONArray("Items"))
        val total = obj.optInt("TotalRecordCount", -1)
        // With no record count, a full 200-item page gives Int.MAX_VALUE, so another page is
        // tried.
        return BrowsePage(items, if (total >= 0) total else if (items.size < 200) startIndex + items.size else Int.MAX_VALUE)
    }

    private val kidBrowseCursor = ConcurrentHashMap<String, Int>()

    private suspend fun kidBrowse(userId: String, base: String, startIndex: Int): BrowsePage {
        // Clearing everything past 1000 entries bounds memory; a lost entry only makes a page fall
        // back to startIndex.
        if (kidBrowseCursor.size > 1000) kidBrowseCursor.clear()
        val cursorKey = "$base|$startIndex"
        // Filtered and unfiltered offsets differ, so a later page resumes at the unfiltered offset
        // remembered for this startIndex. If none is remembered, the filtered index is used as the
        // unfiltered one.
        var raw = if (startIndex == 0) 0 else kidBrowseCursor[cursorKey] ?: startIndex
        val safe = ArrayList<Item>()
        var rawTotal = Int.MAX_VALUE
        var rounds = 0
        // The loop stops on the first round with any safe item, at the end of the listing, or
        // after 5 rounds (up to 1000 unfiltered items).
        while (true) {
            val obj = getObject("$base&StartIndex=$raw")
            val rawItems = Item.listFrom(obj.optJSONArray("Items"))
            val total = obj.optInt("TotalRecordCount", -1)
            raw += rawItems.size
            rawTotal = when {
                // An empty page means the listing ended here, even if a total was reported.
                rawItems.isEmpty() -> raw
                total >= 0 -> total
                rawItems.size < 200 -> raw
                else -> Int.MAX_VALUE
            }
            safe.addAll(kidSafe(userId, rawItems, true))
            rounds++
            if (safe.isNotEmpty() || raw >= rawTotal || rounds >= 5) break
        }
        // If the unfiltered listing is not used up, more safe items may follow, so the total is
        // kept above next to let paging continue.
        val unsafeHole = raw < rawTotal
        val next = startIndex + safe.size
        // Remember where the next filtered page starts in the unfiltered listing.
        kidBrowseCursor["$base|$next"] = raw
        return BrowsePage(safe, if (unsafeHole) maxOf(rawTotal, next + 1) else next)
    }

}

data class BrowsePage(val items: List<Item>, val total: Int)
