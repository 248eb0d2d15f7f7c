package mv.weplay.tv.net

/**
 * Image URLs built directly from the Emby item payload, using the per-image
 * tags present in [Item], with a backdrop fallback to the parent for episodes.
 */
object Images {

    /** Poster / thumb for a tile. Defaults sized for TV card grids. */
    fun poster(item: Item, serverUrl: String, maxWidth: Int = 320): String? {
        // Without a primary tag there is no poster, and no untagged request is made.
        val tag = item.primaryTag ?: return null
        return "$serverUrl/emby/Items/${item.id}/Images/Primary?tag=$tag&maxWidth=$maxWidth&quality=90&EnableImageEnhancers=false"
    }

    /** Landscape backdrop for the hero / resume card. Falls back to the parent backdrop item. */
    fun backdrop(item: Item, serverUrl: String, maxWidth: Int = 1280): String? {
        // The item's own first backdrop takes priority over the parent's.
        item.backdropTag?.let {
            return "$serverUrl/emby/Items/${item.id}/Images/Backdrop/0?tag=$it&maxWidth=$maxWidth&quality=80&EnableImageEnhancers=false"
        }
        val parentImage = item.parentBackdropItemId
        if (parentImage != null) {
            // No tag is available for the parent backdrop, so it is requested without one.
            return "$serverUrl/emby/Items/$parentImage/Images/Backdrop/0?maxWidth=$maxWidth&quality=80&EnableImageEnhancers=false"
        }
        return null
    }

    /** Landscape tile image for grid rows: backdrop, falling back to the poster. */
    fun landscape(item: Item, serverUrl: String, maxWidth: Int = 480): String? =
        backdrop(item, serverUrl, maxWidth) ?: poster(item, serverUrl, maxWidth)

    /** Title logo (clearlogo) if available. */
    fun logo(item: Item, serverUrl: String, maxWidth: Int = 400): String? {
        val tag = item.logoTag
        if (tag != null) return "$serverUrl/emby/Items/${item.id}/Images/Logo?tag=$tag&maxWidth=$maxWidth"
        val parentId = item.parentLogoItemId
        val parentTag = item.parentLogoTag
        // A parent logo needs both id and tag. Unlike the backdrop fallback, an untagged logo is
        // never requested.
        if (parentId != null && parentTag != null)
            return "$serverUrl/emby/Items/$parentId/Images/Logo?tag=$parentTag&maxWidth=$maxWidth"
        return null
    }
}
