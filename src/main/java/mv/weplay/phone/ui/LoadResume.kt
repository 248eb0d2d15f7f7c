package mv.weplay.phone.ui

import java.util.concurrent.CancellationException
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.KidsScope
import mv.weplay.tv.net.User

suspend fun loadResume(kid: Boolean, api: Api, user: User) = runCatching {
    // Kid mode pulls Resume only from the movie (7025) and series (77371) parents.
    if (kid) {
        // If either fetch fails, the whole result is empty, including the other parent's items.
        val movies = api.resume(user.embyUserId, KidsScope.MOVIES)
        val series = api.resume(user.embyUserId, KidsScope.SERIES)
        // Unlike Recent, the combined list has no cap.
        movies + series // movies lead, series follow
    } else {
        api.resume(user.embyUserId)
    }
}.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
