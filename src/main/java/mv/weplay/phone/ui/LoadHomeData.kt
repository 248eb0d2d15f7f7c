package mv.weplay.phone.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.KidsScope
import mv.weplay.tv.net.User

internal suspend fun CoroutineScope.loadHomeData(kid: Boolean, api: Api, user: User): HomeData {
    // Start everything in parallel.
    val resumeD = async { loadResume(kid, api, user) }
    // Any of these that fails rethrows from its await below; only the hero lookups are guarded.
    val nextUpD = async { loadNextUp(kid, api, user) }
    val recentD = async { loadRecent(kid, api, user) }
    val homeD = async { loadCatalog(kid, api) }
    val bannerD = async { loadBanner(api) }
    // Await the catalog first; the other requests keep running meanwhile.
    val home = homeD.await()
    // Kid mode reads the hero from a fixed playlist; otherwise the catalog's hero is used, falling back to the
    // default playlist when it is empty. Failures yield no slides.
    val slides =
        if (kid) {
            runCatching { api.embyHero(user.embyUserId, KidsScope.MOVIES) }.getOrElse { emptyList() }
        } else {
            // The fallback request runs only when the catalog's hero is empty.
            home.hero.ifEmpty { runCatching { api.embyHero(user.embyUserId) }.getOrElse { emptyList() } }
        }
    // Keep one slide per item id.
    val hero = slides.distinctBy { it.item.id }
    // Drop duplicate titles from each rail.
    val resume = resumeD.await().distinctTitles()
    val nextUp = nextUpD.await().distinctTitles(true)
    val recent = recentD.await().distinctTitles(true)
    // Rows keep their order and count; only the items inside each are deduplicated.
    val rows = home.rows.map { it.copy(items = it.items.distinctTitles()) }
    val banner = bannerD.await()
    return HomeData(hero, resume, nextUp, recent, rows, banner)
}
