/*
 * Fetches the item's metadata for the current user and publishes it into a Compose state.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.MutableState

import mv.weplay.tv.net.Api
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.User

/** Load the item's metadata; null when the request fails. */
internal class ItemLoader(
    private val api: Api,
    private val user: User,
    private val itemId: String,
    private val itemState: MutableState<Item?>,
) {

    suspend fun run() {
        // Any failure writes null, replacing an item loaded earlier.
        itemState.value = runCatching { api.item(user.embyUserId, itemId) }.getOrNull()
    }
}
