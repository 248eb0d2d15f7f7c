/*
 * Stores the episode after cur into nextEp, or null.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.MutableState
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.User

internal suspend fun loadNextEpisode(api: Api, user: User, cur: Item, nextEp: MutableState<Item?>) {
    // runCatching also catches the !! throw, so a missing seriesId gives null.
    nextEp.value = runCatching { api.nextEpisode(user.embyUserId, cur.seriesId!!, cur.id) }.getOrNull()
}
