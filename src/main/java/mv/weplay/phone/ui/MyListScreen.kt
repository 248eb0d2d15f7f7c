/*
 * Shows the user's saved list as a poster grid, starting from a per-user screen cache and then
 * refreshing from the API. An effect keyed on a retry counter fetches the list, stores it in state
 * and the cache, and sends auth error codes to onAuthProblem; other failures become an error
 * message. Rendering checks error, loading, empty and grid in that order, and the error and empty
 * boxes bump the counter to fetch again.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import mv.weplay.tv.net.Api
import mv.weplay.tv.net.ApiException
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.User

/** The user's saved list. Tapping an item passes it to [onOpen]. */
@Composable
fun MyListScreen(
    api: Api,
    user: User,
    onOpen: (Item) -> Unit,
    onAuthProblem: (String, String) -> Unit,
) {
    val cache = LocalScreenCache.current
    val cacheKey = "mylist:${user.embyUserId}"
    // Starts from whatever the cache holds for this user's key, so a cached list shows at once;
    // null means loading.
    var items by remember { mutableStateOf(cache.get<List<Item>>(cacheKey)) }
    var error by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableStateOf(0) }

    LaunchedEffect(retry) {
        error = null
        try {
            val list = api.myList().distinctTitles()
            items = list
            cache.put(cacheKey, list)
        } catch (ce: CancellationException) {
            // Rethrown so that leaving the screen or retrying cancels the fetch instead of showing
            // an error.
            throw ce
        } catch (e: ApiException) {
            when (e.code) {
                "reauth_required", "unauthorized", "account_disabled" ->
                    onAuthProblem(e.code, e.message ?: "Please sign in again.")
                else -> error = e.message
            }
        } catch (e: Exception) {
            error = "Couldn’t load your list."
        }
    }

    // Copied to a local so the null and empty checks below can smart-cast the delegated state.
    val list = items
    when {
        // An error takes priority even when a cached list is present.
        error != null -> ErrorBox(error!!) { retry++ }
        list == null -> LoadingBox()
        list.isEmpty() -> ErrorBox("Your list is empty. Open any title and add it here.") { retry++ }
        else -> Column(Modifier.fillMaxSize()) {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(105.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 200.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(list.size) { i ->
                    val it = list[i]
                    PosterCard(item = it, serverUrl = user.serverUrl, onClick = { onOpen(it) }, width = 105)
                }
            }
        }
    }
}
