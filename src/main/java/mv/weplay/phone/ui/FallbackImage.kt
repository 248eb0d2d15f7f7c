package mv.weplay.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.produceState

import mv.weplay.tv.net.FallbackArt
import mv.weplay.tv.net.FallbackArtStore

/** Image URLs that failed to load this session. */
private val failedArt = mutableStateMapOf<String, Boolean>()

/**
 * Record a failed image [data] URL so [artOr] stops serving it. Only item image URLs
 * (those containing `/emby/Items/`) are tracked.
 */
fun markArtFailed(data: Any?) {
    // Non-string image data is ignored.
    val url = data as? String ?: return
    // Entries are never removed here, so a failed URL stays skipped for the session.
    if ("/emby/Items/" in url) failedArt[url] = true
}

/**
 * A usable image: [primary] while it hasn't failed, else one [pick]ed from the item's
 * [FallbackArtStore] art. Null = no art available.
 */
@Composable
fun artOr(itemId: String, primary: String?, pick: (FallbackArt) -> String?): String? {
    // Reading the state map recomposes callers once this URL is marked failed.
    if (primary != null && failedArt[primary] != true) return primary
    // Keyed on itemId, so a new id restarts the lookup; art stays null until it returns.
    val art by produceState<FallbackArt?>(null, itemId) { value = FallbackArtStore.get(itemId) }
    return art?.let(pick)
}
