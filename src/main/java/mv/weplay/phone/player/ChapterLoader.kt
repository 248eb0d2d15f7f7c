package mv.weplay.phone.player

import androidx.compose.runtime.MutableState
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.Chapter
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.User

// Fetches the current item's chapters into the chapter list state.
internal suspend fun loadChapters(api: Api, user: User, cur: Item, chapterList: MutableState<List<Chapter>>) {
    // A failed request throws to the caller and leaves the previous list in place.
    chapterList.value = api.chapters(user.embyUserId, cur.id)
}
