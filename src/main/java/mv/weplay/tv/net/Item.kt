/*
 * Decodes one media-server item JSON object into an immutable Item, and derives playability and a
 * display title from its fields. Item.from reads every key with org.json opt getters, so missing
 * keys fall back to defaults instead of throwing. Blank strings, and years or ratings that are not
 * positive, become null. listFrom runs from over each object in a JSON array.
 */
package mv.weplay.tv.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Flat, decoded view onto a media server item, holding only the fields
 * read from the item JSON.
 */
data class Item(
    val id: String,
    val name: String,
    val type: String,            // "Movie", "Episode", ...
    val isFolder: Boolean,
    val year: Int?,
    val overview: String?,
    val runTimeTicks: Long,
    val positionTicks: Long,     // user's resume offset
    val playedPercentage: Double,
    val officialRating: String?,
    val communityRating: Double?,
    val primaryTag: String?,
    val backdropTag: String?,
    val logoTag: String?,
    val parentBackdropItemId: String?,
    val parentLogoItemId: String?,
    val parentLogoTag: String?,
    val seriesName: String?,
    val seriesId: String?,
    val indexNumber: Int?,
    val parentIndexNumber: Int?,
    val tmdbId: String?,         // ProviderIds.Tmdb
    val played: Boolean = false, // UserData.Played flag
    val childCount: Int = 0,     // larger of ChildCount and RecursiveItemCount
    val embyCovered: Boolean = false, // Cloud catalog result whose title the Emby library holds
) {
    /**
     * Both checks must hold, so a folder whose type is "Movie" still counts as not playable. The
     * type comparison is case-sensitive.
     */
    val isPlayable: Boolean get() = !isFolder && type in PLAYABLE_TYPES

    /**
     * Example: an Episode with parentIndexNumber 2, indexNumber 5 and name "Pilot" gives "S2 · E5
     * · Pilot". Without a season number it gives "E5 · Pilot". Any other type, or an episode
     * without indexNumber, shows the plain name.
     */
    val displayTitle: String get() =
        if (type == "Episode" && indexNumber != null) {
            buildString {
                if (parentIndexNumber != null) append("S").append(parentIndexNumber).append(" · ")
                append("E").append(indexNumber).append(" · ").append(name)
            }
        } else name

    companion object {
        private val PLAYABLE_TYPES = setOf("Movie", "Episode", "Video", "MusicVideo", "Trailer")

        /**
         * A missing ProductionYear reads as 0 and becomes null. A missing CommunityRating reads as
         * NaN, which the takeIf filters out. childCount keeps the larger count, so ChildCount 3
         * with RecursiveItemCount 40 gives 40.
         */
        fun from(o: JSONObject): Item {
            // When UserData is absent, positionTicks becomes 0, played becomes false and
            // playedPercentage becomes 0.0.
            val ud = o.optJSONObject("UserData")
            val tags = o.optJSONObject("ImageTags")
            // Only element 0 of this array is read. An empty array makes optString(0) return "",
            // which then becomes a null backdropTag.
            val backdropTags = o.optJSONArray("BackdropImageTags")
            return Item(
                id = o.optString("Id"),
                name = o.optString("Name"),
                type = o.optString("Type"),
                isFolder = o.optBoolean("IsFolder", false),
                year = o.optInt("ProductionYear").takeIf { it > 0 },
                overview = o.optString("Overview").ifBlank { null },
                runTimeTicks = o.optLong("RunTimeTicks", 0),
                positionTicks = ud?.optLong("PlaybackPositionTicks", 0) ?: 0,
                played = ud?.optBoolean("Played", false) ?: false,
                playedPercentage = ud?.optDouble("PlayedPercentage", 0.0) ?: 0.0,
                officialRating = o.optString("OfficialRating").ifBlank { null },
                communityRating = o.optDouble("CommunityRating").takeIf { !it.isNaN() && it > 0 },
                primaryTag = tags?.optString("Primary")?.ifBlank { null },
                backdropTag = backdropTags?.optString(0)?.ifBlank { null },
                logoTag = tags?.optString("Logo")?.ifBlank { null },
                parentBackdropItemId = o.optString("ParentBackdropItemId").ifBlank { null },
                parentLogoItemId = o.optString("ParentLogoItemId").ifBlank { null },
                parentLogoTag = o.optString("ParentLogoImageTag").ifBlank { null },
                seriesName = o.optString("SeriesName").ifBlank { null },
                // An explicit JSON null is no series; optString would give the text "null".
                seriesId = if (o.isNull("SeriesId")) null else o.optString("SeriesId").ifBlank { null },
                indexNumber = if (o.has("IndexNumber")) o.optInt("IndexNumber") else null,
                parentIndexNumber = if (o.has("ParentIndexNumber")) o.optInt("ParentIndexNumber") else null,
                tmdbId = o.optJSONObject("ProviderIds")?.let { p ->
                    // Accept both "Tmdb" and "tmdb" keys.
                    p.optString("Tmdb").ifBlank { p.optString("tmdb") }.ifBlank { null }
                },
                childCount = maxOf(
                    o.optInt("ChildCount", 0),
                    o.optInt("RecursiveItemCount", 0),
                ),
                embyCovered = o.optBoolean("embyCovered"),
            )
        }

        fun listFrom(array: JSONArray?): List<Item> {
            // A null array yields an empty list rather than an error.
            if (array == null) return emptyList()
            // Entries that are not JSON objects are dropped by mapNotNull, so the list can be
            // shorter than the array while keeping the array's order.
            return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::from) }
        }
    }
}
