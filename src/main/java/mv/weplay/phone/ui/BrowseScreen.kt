/*
 * Shows a filterable, paged grid of library items. The chosen type, sort, year and minimum rating
 * form a cache key, and all grid state is remembered under that key. One LaunchedEffect loads page
 * one when nothing is stored for the key. A second watches the last visible index and hands it to
 * BrowseCollector, which shares the items, fetched, total and loadingMore states and the cache.
 * Chips and sheets write the filter states, and every such write changes the key and starts a
 * fresh query.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Year
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.distinctUntilChanged
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.ApiException
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.User

/** Minimum community ratings the Rating sheet offers; null is "Any". */
private val RATINGS = listOf(null, 6.0, 7.0, 8.0)

/**
 * Browse tab: pick Movies, TV Shows or Anime, a sort and optional year / rating filters. The grid
 * opens with a spotlight card and loads further pages through [BrowseCollector] while scrolling.
 * Each query's pages are kept in the screen cache. Session errors go to [onAuthProblem].
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun BrowseScreen(
    api: Api,
    user: User,
    onOpen: (Item) -> Unit,
    onAuthProblem: (code: String, message: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val cache = LocalScreenCache.current
    // Filter choices are rememberSaveable and survive recreation; the sheet, the error and the
    // retry counter use plain remember and reset.
    val scope = rememberSaveable { mutableStateOf(BrowseScope.Movies) }
    val sort = rememberSaveable { mutableStateOf(SortMode.Recent) }
    val year = rememberSaveable { mutableStateOf<Int?>(null) }
    val minRating = rememberSaveable { mutableStateOf<Double?>(null) }
    var sheet by remember { mutableStateOf<FilterSheet?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by the Retry buttons; as a key of the first-page effect it restarts that effect for
    // the same query.
    var retry by remember { mutableStateOf(0) }

    // One cache entry per query, so switching back to an earlier query shows its pages at once.
    val gridKey = "browse:${user.embyUserId}:${scope.value}:${sort.value}:${year.value}:${minRating.value}"
    // Read once per key; a later cache.put under that key does not refresh this value.
    val cached = remember(gridKey) { cache.get<PagedItems>(gridKey) }
    // Null means no page has arrived for this key, which the screen shows as loading or as an
    // error.
    val items = remember(gridKey) { mutableStateOf(cached?.items) }
    val total = remember(gridKey) { mutableStateOf(cached?.total ?: 0) }
    // fetched counts the page as received, before distinctTitles runs, while items holds
    // distinctTitles' result.
    val fetched = remember(gridKey) { mutableStateOf(cached?.fetched ?: 0) }
    val loadingMore = remember(gridKey) { mutableStateOf(false) }
    // A new query starts at the top.
    val grid = remember(gridKey) { LazyGridState() }

    // First page of a query that isn't cached yet.
    LaunchedEffect(gridKey, retry) {
        // A list already present for this key, from the cache or an earlier run, means no request
        // is made.
        if (items.value != null) return@LaunchedEffect
        // Clearing the old error lets a retry show the loading box while the request runs.
        error = null
        try {
            val page = api.browse(
                user.embyUserId, scope.value.types, sort.value.sortBy, sort.value.order, scope.value.genre,
                year.value?.toString(), minRating.value,
            )
            fetched.value = page.items.size
            // An empty first page forces total to 0, whatever count the server sent.
            total.value = if (page.items.isEmpty()) 0 else page.total
            val list = page.items.distinctTitles()
            items.value = list
            cache.put(gridKey, PagedItems(list, total = total.value, fetched = fetched.value))
        } catch (e: CancellationException) {
            // LaunchedEffect cancels this block when the key changes mid-request; rethrowing lets
            // it stop instead of recording an error.
            throw e
        } catch (e: ApiException) {
            // These three codes mean the session itself failed, so they go to the caller rather
            // than the in-screen error box.
            if (e.code == "reauth_required" || e.code == "unauthorized" || e.code == "account_disabled") {
                onAuthProblem(e.code, e.message ?: "Please sign in again.")
            } else {
                error = e.message
            }
        } catch (_: Exception) {
            error = "Couldn’t load this list."
        }
    }

    // Later pages: the last visible index drives the collector.
    LaunchedEffect(gridKey) {
        // Keyed only on gridKey, so one collector serves each query with that key's states.
        // distinctUntilChanged forwards each new last index once, and an empty grid reports 0.
        snapshotFlow { grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .distinctUntilChanged()
            .collect(
                BrowseCollector(
                    api, user, scope.value.genre, null, cache, gridKey,
                    items, loadingMore, fetched, total, scope, sort, year, minRating,
                ),
            )
    }

    Column(modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            BrowseScope.entries.forEach { s -> NavPill(s.label, scope.value == s) { scope.value = s } }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Sort chips change the query directly; the Year and Rating chips only open their
            // sheet and show the chosen value, with 7.0 labelled 7+ ★.
            SortMode.entries.forEach { m -> Chip(m.label, selected = sort.value == m, onClick = { sort.value = m }) }
            Chip(year.value?.toString() ?: "Year", selected = year.value != null, onClick = { sheet = FilterSheet.Year })
            Chip(minRating.value?.let { "${it.toInt()}+ ★" } ?: "Rating", selected = minRating.value != null,
                onClick = { sheet = FilterSheet.Rating })
        }
        // Copied into locals so the checks in the when below can smart-cast.
        val list = items.value
        val err = error
        when {
            // The order sets priority: an error only while nothing is loaded, then loading, then
            // the empty message, then the grid.
            err != null && list == null -> ErrorBox(err, onRetry = { retry++ })
            list == null -> LoadingBox()
            list.isEmpty() -> ErrorBox("Nothing matches these filters.", onRetry = { retry++ })
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                state = grid,
                contentPadding = PaddingValues(16.dp, 10.dp, 16.dp, 200.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Keys are item ids, which must be unique within the list. Indices 0 and 5 span
                // the whole row to match the spotlight cards, and the built lambda is called at
                // once with this scope and the index.
                itemsIndexed(
                    list,
                    key = { _, item -> item.id },
                    span = { index, _ -> GridItemSpan(if (index == 0 || index == 5) maxLineSpan else 1) },
                ) { index, _ -> BrowseGridItemContent(list, user, onOpen, sort, scope)(this, index) }
            }
        }
    }

    // The sheet exists only while one is chosen; dismissing it or picking any chip sets it back to
    // null.
    sheet?.let { which ->
        ModalBottomSheet(onDismissRequest = { sheet = null }, containerColor = surfaceDark) {
            Text(
                if (which == FilterSheet.Year) "Year" else "Minimum rating",
                color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            FlowRow(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (which == FilterSheet.Year) {
                    Chip("Any", selected = year.value == null, onClick = { year.value = null; sheet = null })
                    // In year Y this offers Y down to Y-30, newest first, 31 chips in all.
                    for (y in Year.now().value downTo Year.now().value - 30) {
                        Chip(y.toString(), selected = year.value == y, onClick = { year.value = y; sheet = null })
                    }
                } else {
                    // Selection compares with ==, so only a saved value equal to a RATINGS entry
                    // marks its chip; toInt() truncates the label.
                    RATINGS.forEach { r ->
                        Chip(r?.let { "${it.toInt()}+ ★" } ?: "Any", selected = minRating.value == r,
                            onClick = { minRating.value = r; sheet = null })
                    }
                }
            }
        }
    }
}
