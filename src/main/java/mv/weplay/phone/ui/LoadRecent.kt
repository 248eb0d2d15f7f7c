package mv.weplay.phone.ui

import mv.weplay.tv.net.Api
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.KidsScope
import mv.weplay.tv.net.User

/** Kid mode replaces the general "recently added" shelf with movies and series
 *  from their own parents (Movie/7025, Series/77371), movies first, capped at 20. */
suspend fun loadRecent(kid: Boolean, api: Api, user: User): List<Item> {
    // No failure fallback here; errors from either fetch reach the caller.
    if (!kid) return api.recentlyAdded(user.embyUserId)
    val movies = api.recentlyAdded(user.embyUserId, "Movie", KidsScope.MOVIES)
    val series = api.recentlyAdded(user.embyUserId, "Series", KidsScope.SERIES)
    // With 20 or more movies, series are dropped entirely.
    return (movies + series).take(20)
}
