/*
 * Builds a hero slide from a JSON object whose nested "item" is required. Blank slide fields fall
 * back to the item's own values.
 */
package mv.weplay.tv.net

import org.json.JSONObject

/** A hero carousel slide: a highlighted [item] artwork plus an optional override title/blurb/backdrop. */
data class HeroSlide(
    val item: Item,
    val title: String,
    val overview: String?,
    val year: Int?,
    val backdropUrl: String? = null,
    val logoUrl: String? = null,
) {
    companion object {
        fun from(o: JSONObject): HeroSlide? {
            val itemObj = o.optJSONObject("item") ?: return null
            // Returns null when "item" is absent or Item.from rejects it, so callers can drop the
            // slide.
            val item = Item.from(itemObj) ?: return null
            // optInt yields 0 for a missing "year", so 0 falls back to item.year.
            return HeroSlide(
                item = item,
                title = o.optString("title").takeIf { it.isNotBlank() } ?: item.name,
                overview = o.optString("overview").takeIf { it.isNotBlank() } ?: item.overview,
                year = o.optInt("year").takeIf { it > 0 } ?: item.year,
                backdropUrl = o.optString("backdropUrl").takeIf { it.isNotBlank() },
                logoUrl = o.optString("logoUrl").takeIf { it.isNotBlank() },
            )
        }
    }
}
