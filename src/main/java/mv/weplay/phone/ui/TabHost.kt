package mv.weplay.phone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mv.weplay.phone.Tab
import mv.weplay.tv.download.DownloadRecord
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.Profile
import mv.weplay.tv.net.User

/**
 * The content of the selected [tab] for the [active] profile: Home, Browse, Search or Downloads.
 * Home runs under the floating top bar; the other tabs start below it. [onOpen] opens a title
 * page, [onPlay] plays, [onPerson] opens a person, [onPlayDownload] plays a download offline, and
 * session errors go to [onAuthProblem]. [onSettings], [onSwitchAccount] and [onSignOut] are taken
 * for AppRoot's call; no tab uses them yet.
 */
@Composable
fun TabHost(
    api: Api,
    user: User,
    active: Profile,
    tab: Tab,
    search: SearchState,
    onOpen: (Item) -> Unit,
    onPlay: (Item) -> Unit,
    onPerson: (Int) -> Unit,
    onPlayDownload: (DownloadRecord) -> Unit,
    onAuthProblem: (code: String, message: String) -> Unit,
    onSettings: () -> Unit,
    onSwitchAccount: () -> Unit,
    onSignOut: () -> Unit,
) {
    // Room for the floating top bar above the tabs that don't draw under it.
    val belowBar = Modifier.fillMaxSize().statusBarsPadding().padding(top = 56.dp)
    when (tab) {
        Tab.Home -> HomeScreen(api, user, active.kid, onOpen, onPlay, onAuthProblem)
        Tab.Browse -> BrowseScreen(api, user, onOpen, onAuthProblem, belowBar)
        Tab.Search -> Box(belowBar) {
            SearchScreen(api, user, active.kid, active.id, search, onOpen, onPerson, onAuthProblem)
        }
        Tab.Downloads -> DownloadsScreen(onPlayDownload, belowBar)
    }
}
