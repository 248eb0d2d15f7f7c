/*
 * Runs the search tab of the phone UI and keeps each profile's recent search terms in shared
 * preferences as a JSON array. SearchScreen reads its query, results and scope from the caller's
 * SearchState. A LaunchedEffect keyed on query, scope and a retry counter fetches results after a
 * 350 ms pause, so each keystroke restarts the wait and cancels the request in flight. The content
 * area picks exactly one view, in this order: error, people, query results, kid popular titles, or
 * the recents-and-discovery grid. Recents are read once per key into a MutableState and rewritten
 * through saveRecent, which keeps preferences and the in-memory list in step.
 */
package mv.weplay.phone.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.ApiException
import mv.weplay.tv.net.Discover
import mv.weplay.tv.net.DiscoverPerson
import mv.weplay.tv.net.Images
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.KidsScope
import mv.weplay.tv.net.User
import org.json.JSONArray
import java.util.concurrent.CancellationException

/** The preferences file that holds the recent searches. */
internal const val RECENTS_STORE = "weplay_search"

/**
 * Kid profiles get a separate list for each profile id, and every other profile shares the plain
 * key. For example, kid = true with profileId "p1" gives "recent.p1", while kid = false gives
 * "recent" whatever the id.
 */
internal fun recentsKey(kid: Boolean, profileId: String) =
    if (kid) "recent.$profileId" else "recent"

/**
 * Returns an empty list when the key is missing, and also when the stored text is not a JSON
 * array, because runCatching turns the parse exception into the default. The early return for a
 * missing key leaves loadRecents directly, not just the lambda.
 */
internal fun loadRecents(ctx: Context, key: String): List<String> {
    return runCatching {
        val raw = ctx.getSharedPreferences(RECENTS_STORE, Context.MODE_PRIVATE)
            .getString(key, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull {
            // An in-range index never throws here, and blank or empty entries are dropped rather
            // than shown as empty chips.
            arr.optString(it).takeIf(String::isNotBlank)
        }
    }.getOrDefault(emptyList())
}

/** Remembers [term] as the newest entry (deduped, most-recent-first, capped at
 *  8), persists it, and returns the updated list for the caller to show. */
internal fun saveRecent(ctx: Context, key: String, term: String): List<String> {
    // Surrounding spaces are stripped before comparing and storing. A blank term writes nothing
    // and just returns the stored list unchanged.
    val clean = term.trim()
    if (clean.isEmpty()) return loadRecents(ctx, key)

    // Deduplication ignores case but keeps the new spelling at the front. For example, stored
    // ["dune", "Alien"] and term " Dune " give ["Dune", "Alien"]. take(8) drops the oldest entries
    // once the list passes eight.
    val updated = (listOf(clean) + loadRecents(ctx, key).filterNot { it.equals(clean, ignoreCase = true) })
        .take(8)
    // apply() writes in the background. The caller shows the returned list, so the UI does not
    // wait on the disk.
    ctx.getSharedPreferences(RECENTS_STORE, Context.MODE_PRIVATE)
        .edit().putString(key, JSONArray(updated).toString()).apply()

    return updated
}

/**
 * Recomposes from the SearchState values plus local state, and the LaunchedEffects below fill that
 * state from the Api.
 */
@Composable
fun SearchScreen(
    api: Api,
    user: User,
    kid: Boolean,
    profileId: String,
    state: SearchState,
    onOpen: (Item) -> Unit,
    onPerson: (tmdbId: Int) -> Unit,
    onAuthProblem: (code: String, message: String) -> Unit
) {
    // These three delegate to the caller's SearchState, so they outlive this composable. The
    // discover, people, error and retry values below live in remember and reset when the screen
    // leaves composition.
    var query by state.queryState
    var items by state.resultsState
    var scopeIndex by state.scopeState
    var discover by remember { mutableStateOf<Discover?>(null) }
    var people by remember { mutableStateOf<List<DiscoverPerson>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Used only as an effect key. Incrementing it reruns the search with the same query and scope.
    var retry by remember { mutableStateOf(0) }

    val ctx = LocalContext.current
    val key = remember(kid, profileId) { recentsKey(kid, profileId) }
    // Keyed on key, so switching profile or kid mode reloads that profile's list from preferences
    // instead of keeping the previous one.
    val recentsState = remember(key) { mutableStateOf(loadRecents(ctx, key)) }
    var recents by recentsState

    // scopeIndex indexes SearchScope.entries directly, so it must stay within the entries' range.
    val scope = SearchScope.entries[scopeIndex]
    val hasQuery = query.isNotBlank()

    // The discovery feed loads only for non-kid profiles, and only when it has not been loaded
    // yet. It reruns just when kid changes.
    LaunchedEffect(kid) {
        if (!kid && discover == null) discover = api.discover()
    }

    // A change to any key cancels the running block, even while it waits in delay. That is what
    // makes the 350 ms wait act as a debounce.
    LaunchedEffect(query, scopeIndex, retry) {
        error = null
        try {
            val q = query.trim()
            if (scope == SearchScope.People) {
                // With an empty query the People view shows discover.popularPeople, so this is
                // never displayed. It clears stale results, so the next query shows loading.
                if (q.isEmpty()) { people = null; return@LaunchedEffect }
                // A query typed in quick succession only reaches searchPeople once the typing
                // pauses for 350 ms.
                delay(350)
                people = api.searchPeople(q)
                return@LaunchedEffect
            }
            // An empty query makes kid profiles load popular movies and series with the same
            // fourth arguments their searches use. Other profiles get null, which the UI ignores
            // because the recents and discovery view is shown instead; the next query then shows
            // loading.
            if (q.isEmpty()) {
                // An empty query clears no error and starts no debounce; the popular lists are
                // fetched immediately.
                items = if (kid) {
                    (api.popular(user.embyUserId, "Movie", KidsScope.MOVIES) +
                        api.popular(user.embyUserId, "Series", KidsScope.SERIES)).distinctTitles()
                } else null
                return@LaunchedEffect
            }
            delay(350)
            // Non-kid searches use the scope's own types, falling back to "Movie,Series" when the
            // scope has none. Kid profiles search movies and series separately, each with its
            // KidsScope, and the two lists are joined.
            val moviesAndSeries = if (kid) api.search(user.embyUserId, q, "Movie", KidsScope.MOVIES)
                else api.search(user.embyUserId, q, scope.types ?: "Movie,Series", null)
            val kidSeries = if (kid) api.search(user.embyUserId, q, "Series", KidsScope.SERIES)
                else emptyList()
            items = (moviesAndSeries + kidSeries).distinctTitles()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ApiException) {
            // These three codes hand control to onAuthProblem, with a fallback message when the
            // exception has none. Any other ApiException shows its own message in the error box.
            if (cause.code == "reauth_required" || cause.code == "unauthorized" || cause.code == "account_disabled") {
                onAuthProblem(cause.code, cause.message ?: "Please sign in again.")
            } else {
                error = cause.message
            }
        } catch (cause: Exception) {
            // Anything else, such as a network or parsing failure, gets one fixed message, and the
            // error box offers a retry.
            error = "Search isn’t answering right now."
        }
    }

    val glassCapable = rememberGlassCapable()

    Column(Modifier.fillMaxSize()) {
        // ── Header: search field + cancel ──
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                Modifier
                    .weight(1f)
                    .glass(RoundedCornerShape(50), glassCapable)
                    .padding(horizontal = 15.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Search, null, Modifier.size(20.dp), tint = textDim)
                Spacer(Modifier.width(10.dp))
                // The field writes straight into the shared query state, which also retriggers the
                // search effect.
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f),
                    textStyle = LocalTextStyle.current.copy(color = textPrimary, fontSize = 16.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(brand)
                ) { inner ->
                    Box {
                        // The placeholder shows only while the text is exactly empty. inner() is
                        // drawn after it, so the cursor and typed text sit on top.
                        if (query.isEmpty()) Text("Search titles and people…", color = textFaint, fontSize = 16.sp, maxLines = 1)
                        inner()
                    }
                }
            }
            // Cancel appears only for a non-blank query. Clearing the query sends the effect down
            // its empty-query path and brings back the default view.
            if (hasQuery) {
                Text("Cancel", color = textPrimary, fontSize = 15.sp,
                    modifier = Modifier.padding(start = 6.dp).clip(RoundedCornerShape(8.dp))
                        .clickable { query = "" }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    )
            }
        }

        // ── Scope pills ──
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The index comes from the full entries list before People is skipped, so scopeIndex
            // keeps matching SearchScope.entries for kid profiles too.
            SearchScope.entries.forEachIndexed { i, s ->
                if (s == SearchScope.People && kid) return@forEachIndexed
                NavPill(s.label, scopeIndex == i) { scopeIndex = i }
            }
        }

        // ── Content below header ──
        val err = error
        // An error takes priority over every other view. Retry bumps the counter, which reruns the
        // effect.
        if (err != null) {
            ErrorBox(err, { retry++ })
        } else if (scope == SearchScope.People) {
            // A query shows search results; otherwise the discover feed's popular people are
            // shown. Either being null means still loading.
            val list = if (hasQuery) people else discover?.popularPeople
            when {
                list == null -> LoadingBox()
                // The query is trimmed in the message, matching the term that was actually
                // searched.
                list.isEmpty() -> EmptyLine(if (hasQuery) "No people found for “${query.trim()}”." else "Search for an actor or director.")
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    contentPadding = PaddingValues(16.dp, 14.dp, 16.dp, 200.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // PersonGridItem returns a function, which is called here with the grid item
                    // scope and index.
                    items(list.size) { index ->
                        PersonGridItem(list, recentsState, ctx, key, hasQuery, state.queryState, onPerson)(this, index)
                    }
                }
            }
        } else if (hasQuery) {
            val shown = items
            when {
                // items is null until a search answers. Only an emptied query resets it, so earlier
                // results stay visible while a new search is pending.
                shown == null -> LoadingBox()
                // An empty result is distinct from null. It means the search finished and matched
                // nothing.
                shown.isEmpty() -> EmptyLine("Nothing found for “${query.trim()}”.")
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    contentPadding = PaddingValues(16.dp, 14.dp, 16.dp, 200.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // This cell receives the recents state, the preferences key and the query
                    // state along with the items.
                    items(shown.size) { index ->
                        PosterGridItem(shown, user, recentsState, ctx, key, state.queryState, onOpen)(this, index)
                    }
                }
            }
        } else if (kid) {
            // Kid profiles show popular titles only, never the discovery feed.
            val shown = items
            when {
                // For kid profiles, items stays null until both popular lists arrive, or until an
                // error replaces this view.
                shown == null -> LoadingBox()
                shown.isEmpty() -> EmptyLine("Nothing to show here yet.")
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    contentPadding = PaddingValues(16.dp, 14.dp, 16.dp, 200.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Unlike the query grid, this one builds its cells from the items alone, with
                    // no access to recents or the query.
                    items(shown.size, itemContent = searchGridItemContent(shown, user, onOpen))
                }
            }
        } else {
            // Recents and discovery share one scrollable grid.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                contentPadding = PaddingValues(16.dp, 14.dp, 16.dp, 200.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxSize()
            ) {
                // recents ─────────────────────────────────────────────
                if (recents.isNotEmpty()) {
                    // A full-line span makes the header row occupy all three columns rather than
                    // one cell.
                    // Removes the stored list and the in-memory copy together, so the section
                    // disappears immediately.
                    item(span = { GridItemSpan(maxLineSpan) }) { ClearRecentsRow(ctx, key, recentsState)(this) }
                    // The chips read and write the shared query state, and the same recents state
                    // the clear row empties.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        RecentChipsItem(glassCapable, state.queryState, recentsState)(this)
                    }
                }
                // trending searches ───────────────────────────────────
                val trendingTitles = discover?.trendingTitles ?: emptyList()
                // Each discovery section is added only when its list is non-empty. While discover
                // is still null, all of them are skipped.
                if (trendingTitles.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) { SectionLabel("Trending") }
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // These chips get the query state but not the recents state.
                        TrendingChipsItem(trendingTitles, glassCapable, state.queryState)(this)
                    }
                }
                // popular people ──────────────────────────────────────
                val popularPeople = discover?.popularPeople ?: emptyList()
                if (popularPeople.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) { SectionLabel("Popular people") }
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // Tapping a face goes to onPerson, the same callback the People grid uses.
                        FacesRowContent(popularPeople, onPerson)(this)
                    }
                }
                // trending now ────────────────────────────────────────
                val trending = discover?.trending ?: emptyList()
                if (trending.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) { SectionLabel("Trending now") }
                    // These cells follow the section label inside the same three-column grid, so
                    // they wrap like any search result.
                    items(trending.size, itemContent = trendingGridItemContent(trending, user, onOpen))
                }
                // This message requires discover to have loaded. While the feed is pending with no
                // recents, the grid stays blank instead of claiming there is nothing.
                if (recents.isEmpty() && discover != null && trendingTitles.isEmpty() &&
                    popularPeople.isEmpty() && trending.isEmpty()
                ) {
                    item(span = { GridItemSpan(maxLineSpan) }) { EmptyLine("Nothing to show here yet.") }
                }
            }
        }
    }
}

/** Saves [term] as the newest recent search and shows the updated list. */
internal fun rememberSearch(ctx: Context, key: String, recents: MutableState<List<String>>, term: String) {
    // Assigning the state recomposes every view that reads the recents with the saved list.
    recents.value = saveRecent(ctx, key, term)
}

@Composable
internal fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier.padding(top = 8.dp, bottom = 2.dp),
        color = textDim,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.6.sp
    )
}

/**
 * FlowRow wraps the chips onto new lines when they overflow the width, with 8 dp between them in
 * both directions.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChipFlow(
    items: List<String>,
    icon: () -> ImageVector,
    translucent: Boolean,
    onPick: (String) -> Unit
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items.forEach { item ->
            Row(
                Modifier
                    .glass(RoundedCornerShape(50), translucent, outline = true)
                    .clickable { onPick(item) }
                    .padding(horizontal = 13.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // icon is called once for each chip when it is drawn, so every chip shows the same
                // kind of icon.
                Icon(icon(), null, Modifier.size(14.dp), tint = textFaint)
                Spacer(Modifier.width(6.dp))
                // Long terms are cut to one line with an ellipsis, so a chip never grows taller
                // than a single line.
                Text(item, color = textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * size is in dp and sets the circle's diameter. The placeholder icon is half that, for example 86
 * gives a 43 dp icon.
 */
@Composable
internal fun PersonFace(person: DiscoverPerson, size: Int) {
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(surfaceDark),
        contentAlignment = Alignment.Center
    ) {
        Icon(Icons.Filled.Person, null, Modifier.size((size / 2).dp), tint = textFaint)
        // The image is drawn over the placeholder icon and covers it once it loads. With no
        // profileUrl, only the icon shows.
        person.profileUrl?.let {
            AsyncImage(
                it, person.name, Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Clipping comes before clickable, so the press ripple stays inside the rounded corners.
 */
@Composable
internal fun PersonCell(p: DiscoverPerson, onClick: () -> Unit) {
    Column(
        Modifier.clip(RoundedCornerShape(12.dp)).clickable { onClick() }.padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PersonFace(p, 86)
        Text(
            p.name, Modifier.padding(top = 6.dp),
            color = textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // The known-for line is left out entirely when it is null, which makes the cell shorter.
        p.knownFor?.let {
            Text(
                it, color = textFaint, fontSize = 10.5.sp,
                textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** Poster cell: shows the title's poster or its fallback art, and records
 *  image URLs that fail to load. */
@Composable
internal fun PosterCell(item: Item, serverUrl: String, onClick: () -> Unit, imageWidth: Int = 300) {
    // The 2:3 aspect ratio fixes the poster height from the column width, so cells keep their size
    // before the image loads.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .clip(RoundedCornerShape(10.dp))
            .background(surfaceDark)
            .clickable { onClick() }
    ) {
        // Images.poster builds the URL at imageWidth, 300 by default. artOr receives the item id
        // and that URL, plus a lambda picking a poster.
        val primary = artOr(item.id, Images.poster(item, serverUrl, imageWidth)) { it.poster }
        AsyncImage(
            model = primary, contentDescription = item.name,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            onError = { err -> markArtFailed(err.result.request.data) }
        )
        // The played badge sits in the top-right corner, inside the 6 dp padding.
        if (item.played) PlayedBadge(Modifier.align(Alignment.TopEnd).padding(6.dp))
    }
}

@Composable
private fun EmptyLine(text: String) {
    // The message sits 40 dp below the top and is centred horizontally, not vertically.
    Box(Modifier.fillMaxSize().padding(top = 40.dp), contentAlignment = Alignment.TopCenter) {
        Text(text, color = textDim, fontSize = 15.sp)
    }
}
