/*
 * Builds the title page, its episode rows, and the helper that flips an item's watched mark.
 * DetailScreen keeps one DetailSnapshot in state and in the screen cache, and every change goes
 * through its update function, so a return visit shows the latest page at once. A first effect
 * loads the item and then fetches cast, related titles and My List status in parallel with seasons
 * and episodes; a second effect fetches episodes whenever the selected season changes. Action
 * chips change the snapshot after their server call succeeds and report failures in a note line.
 * launchTogglePlayed works on the same snapshot state from outside the composable.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.ApiException
import mv.weplay.tv.net.Images
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.User

/** The catalog's media type for a title, or null for items that have none of their own. */
private fun mediaTypeOf(item: Item): String? = when (item.type) {
    "Movie" -> "movie"
    "Series" -> "tv"
    else -> null
}

/**
 * Title page for [itemId]: backdrop, Play / Resume, My List, played toggle, downloads, "Playing
 * with", seasons and episodes for a series, cast and related titles. The last loaded page is kept
 * in the screen cache as a [DetailSnapshot] and shown at once on return. Session errors go to
 * [onAuthProblem].
 */
@Composable
fun DetailScreen(
    api: Api,
    user: User,
    itemId: String,
    subtitleMode: String,
    onBack: () -> Unit,
    onPlay: (Item) -> Unit,
    onOpenItem: (Item) -> Unit,
    onOpenPerson: (Int) -> Unit,
    onAuthProblem: (code: String, message: String) -> Unit,
) {
    // The key holds both the user id and the item id, so two users on one device never see each
    // other's cached page.
    val cache = LocalScreenCache.current
    val cacheKey = "detail:${user.embyUserId}:$itemId"
    // The snapshot and note are kept as MutableState objects, not just delegated vars, so they can
    // be handed to the played-toggle action, which changes them directly.
    val snapState = remember { mutableStateOf(cache.get<DetailSnapshot>(cacheKey)) }
    var snap by snapState
    var error by remember { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableStateOf(0) }
    val noteState = remember { mutableStateOf<String?>(null) }
    var note by noteState
    // Holds the id of the one item whose download picker is open, either the title or one of its
    // episodes, so opening one picker closes any other.
    var downloadFor by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Sets the state and the cache together; writing snap alone would let a return visit show an
    // older page.
    fun update(s: DetailSnapshot) {
        snap = s
        cache.put(cacheKey, s)
    }

    // Runs again when the item changes or when Retry bumps reloadKey; any cached snapshot stays on
    // screen while the fresh copy loads.
    LaunchedEffect(itemId, reloadKey) {
        error = null
        try {
            val uid = user.embyUserId
            // Inside coroutineScope, a failure in any async call cancels the others and is thrown
            // to the catch blocks below, so a half-loaded page is never stored.
            val fresh = coroutineScope {
                val item = api.item(uid, itemId)
                // A series uses its own id and an episode uses its series id; a film gets null and
                // so loads no seasons.
                val seriesId = if (item.type == "Series") item.id else item.seriesId
                val type = mediaTypeOf(item)
                val tmdb = item.tmdbId
                // Credits, related titles and My List status need both a catalog type and a TMDB
                // id; these three start at once and run while seasons and episodes load in
                // sequence.
                val cast = async { if (type != null && tmdb != null) api.credits(type, tmdb) else emptyList() }
                val related = async { if (type != null && tmdb != null) api.related(type, tmdb) else emptyList() }
                // Null, not false, when the title has no catalog identity, and the My List chip is
                // hidden in that case.
                val inList = async { if (type != null && tmdb != null) tmdb in api.myListIds() else null }
                val seasons = if (seriesId != null) api.seasons(uid, seriesId) else emptyList()
                // Keeps the season picked before a reload; an episode opens on its own season.
                val selected = snap?.selectedSeasonId?.takeIf { id -> seasons.any { it.id == id } }
                    ?: seasons.firstOrNull { it.indexNumber == item.parentIndexNumber && item.type == "Episode" }?.id
                    ?: seasons.firstOrNull()?.id
                // episodesFor is set only when episodes were actually fetched, so the
                // season-change effect and the loading check below can tell whether the list
                // matches the selected season.
                val episodes = if (seriesId != null && selected != null) api.episodes(uid, seriesId, selected) else null
                DetailSnapshot(
                    item, seasons, selected, episodes, selected.takeIf { episodes != null },
                    cast.await(), related.await(), inList.await(),
                )
            }
            // Only a complete snapshot is stored, in a single write.
            update(fresh)
        } catch (e: CancellationException) {
            // Rethrown so that a restart of the effect or leaving the screen cancels the load
            // instead of showing an error.
            throw e
        } catch (e: ApiException) {
            // Session errors go to the caller and leave the error text unset, so the page shows no
            // error message of its own.
            if (e.code == "reauth_required" || e.code == "unauthorized" || e.code == "account_disabled") {
                onAuthProblem(e.code, e.message ?: "Please sign in again.")
            } else {
                error = e.message
            }
        } catch (_: Exception) {
            // Any other failure becomes a fixed message, which ErrorBox shows with a Retry button
            // when nothing is cached.
            error = "Couldn’t load this title."
        }
    }

    // Switching season loads that season's episodes; the old list stays until they arrive.
    val wanted = snap?.selectedSeasonId
    // Keyed on the selected season id, so tapping a season chip, which writes a new selection
    // through update, starts this fetch.
    LaunchedEffect(wanted) {
        val s = snap ?: return@LaunchedEffect
        // Exits when nothing is selected or when the shown list already belongs to that season,
        // for example right after the first load has filled it.
        if (wanted == null || s.episodesFor == wanted) return@LaunchedEffect
        val seriesId = if (s.item.type == "Series") s.item.id else s.item.seriesId ?: return@LaunchedEffect
        // Only success is acted on, and only if the selection is still that season, so a slow
        // reply for an earlier chip cannot replace the list of a newer pick.
        runCatching { api.episodes(user.embyUserId, seriesId, wanted) }.onSuccess { eps ->
            snap?.let { cur -> if (cur.selectedSeasonId == wanted) update(cur.copy(episodes = eps, episodesFor = wanted)) }
        }
    }

    val s = snap
    val err = error
    if (s == null) {
        // With no snapshot yet, a failed load shows the error with Retry, which bumps reloadKey to
        // run the first effect again; otherwise the spinner shows.
        if (err != null) ErrorBox(err, onRetry = { reloadKey++ }) else LoadingBox()
        return
    }
    val item = s.item
    val episodes = s.episodes.orEmpty()
    // A series plays its first unwatched episode of the shown season.
    val playTarget = if (item.type == "Series") episodes.firstOrNull { !it.played } ?: episodes.firstOrNull() else item
    // The sample is the item that Play would start, and the scope is the series when there is one,
    // else the title itself.
    val playingWith = rememberPlayingWith(
        api, user, sampleId = playTarget?.id, scopeId = item.seriesId ?: item.id, exact = true, subtitleMode = subtitleMode,
    )

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Box(Modifier.fillMaxWidth().height(320.dp).background(surfaceDark)) {
            AsyncImage(
                model = Images.backdrop(item, user.serverUrl),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // The gradient fades the backdrop into the page background at the bottom edge, so the
            // title below seems to continue from the image.
            Box(
                Modifier.matchParentSize().background(
                    Brush.verticalGradient(0f to Color.Transparent, 0.6f to background.copy(alpha = 0.4f), 1f to background),
                ),
            )
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary,
                modifier = Modifier.statusBarsPadding().padding(12.dp).size(40.dp).clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.35f)).clickable(onClick = onBack).padding(8.dp),
            )
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text(
                if (item.type == "Episode") item.displayTitle else item.name,
                color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
            )
            // The series name is shown under the title only for episodes.
            item.seriesName?.takeIf { item.type == "Episode" }?.let {
                Text(it, color = textDim, fontSize = 14.sp, modifier = Modifier.padding(top = 2.dp))
            }
            // listOfNotNull drops missing parts, so the line can read "2019 · PG-13 · ★ 7.4 · 132
            // min" or just "2019".
            val meta = listOfNotNull(
                item.year?.toString(),
                item.officialRating,
                item.communityRating?.let { String.format(Locale.US, "★ %.1f", it) },
                item.runTimeTicks.takeIf { it > 0 }?.let { "${it / 600_000_000} min" },
            )
            if (meta.isNotEmpty()) {
                Text(meta.joinToString(" · "), color = textDim, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            }
            if (playTarget != null) {
                PrimaryButton(
                    when {
                        // Any saved position makes the button say Resume, whether the target is
                        // the title or an episode.
                        playTarget.positionTicks > 0 -> "Resume"
                        // The reference check is true only when a series has picked one of its
                        // episodes, so that episode's title is named on the button.
                        playTarget !== item -> "Play ${playTarget.displayTitle}"
                        else -> "Play"
                    },
                    onClick = { onPlay(playTarget) },
                    modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                )
            }
            playingWith?.let { PlayingWithLine(it, Modifier.fillMaxWidth()) }
            Row(
                Modifier.padding(top = 8.dp).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val type = mediaTypeOf(item)
                val tmdb = item.tmdbId
                val inList = s.inList
                if (type != null && tmdb != null && inList != null) {
                    // The lambda captures inList as it was at composition, and a successful call
                    // stores the opposite value, so the chip label flips only after the server
                    // accepts the change.
                    Chip(if (inList) "✓ My List" else "+ My List", selected = inList, onClick = {
                        scope.launch {
                            runCatching {
                                if (inList) api.removeFromMyList(tmdb) else api.addToMyList(tmdb, type)
                            }.onSuccess { snap?.let { update(it.copy(inList = !inList)) } }
                                .onFailure { note = it.message ?: "Couldn’t update My List." }
                        }
                    })
                }
                Chip(if (item.played) "Watched" else "Mark watched", selected = item.played, onClick = {
                    TogglePlayedAction(scope, snapState, noteState, api, user).invoke()
                })
                if (item.isPlayable) {
                    // Tapping again while this title's picker is open closes it.
                    Chip("Download", selected = downloadFor == item.id, onClick = {
                        downloadFor = if (downloadFor == item.id) null else item.id
                    })
                }
            }
            if (downloadFor == item.id) {
                // onDone puts the picker's message in the note line and closes the picker.
                DownloadPicker(
                    api, item, user.serverUrl, Images.poster(item, user.serverUrl),
                    onDone = { note = it; downloadFor = null },
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            note?.let { Text(it, color = textDim, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
            item.overview?.let {
                Text(it, color = textSecondary, fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.padding(top = 12.dp))
            }
        }

        if (s.seasons.isNotEmpty()) {
            Row(Modifier.padding(start = 16.dp, top = 22.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(WePlayIcons.Episodes, null, Modifier.size(18.dp), tint = textPrimary)
                Spacer(Modifier.width(8.dp))
                Text("Episodes", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Choosing a season changes only the selection; the season-change effect then
                // fetches its episodes.
                s.seasons.forEach { season ->
                    Chip(season.name, selected = season.id == s.selectedSeasonId, onClick = {
                        update(s.copy(selectedSeasonId = season.id))
                    })
                }
            }
            // The spinner replaces the list until the fetched episodes belong to the selected
            // season.
            if (s.episodesFor != s.selectedSeasonId) LoadingBox()
            else episodes.forEach { ep ->
                EpisodeRow(ep, user.serverUrl, onPlay = { onPlay(ep) }, onDownload = {
                    downloadFor = if (downloadFor == ep.id) null else ep.id
                })
                if (downloadFor == ep.id) {
                    // Episode downloads use the series poster as their art, not the episode still.
                    DownloadPicker(
                        api, ep, user.serverUrl, Images.poster(item, user.serverUrl),
                        onDone = { note = it; downloadFor = null },
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
            }
        }

        if (s.cast.isNotEmpty()) {
            Text("Cast", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 16.dp, top = 22.dp, bottom = 10.dp))
            // Remembered against the cast list and the callback, so it is rebuilt only when either
            // of them changes.
            val castItem = remember(s.cast, onOpenPerson) { CastRowItem(s.cast, onOpenPerson) }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(s.cast.size) { i -> castItem.invoke(this, i) }
            }
        }
        Spacer(Modifier.height(12.dp))
        // MediaRow draws nothing when there are no related titles.
        MediaRow("More like this", s.related, user.serverUrl, wide = false, onOpenItem)
        Spacer(Modifier.height(200.dp))
    }

    // Drawn outside the scrolling column, so it is not part of the scrolled content.
    playingWith?.let { PlayingWithSheet(it, api) }
}

/** One episode: still, title, synopsis, a watched tick and a download button. */
@Composable
private fun EpisodeRow(ep: Item, serverUrl: String, onPlay: () -> Unit, onDownload: () -> Unit) {
    // The whole row plays the episode; the download icon has its own click handler.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = Images.landscape(ep, serverUrl),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.width(128.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)).background(surfaceDark),
        )
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(ep.displayTitle, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            ep.overview?.let {
                Text(it, color = textDim, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp))
            }
        }
        // The check mark appears only for watched episodes; the download icon is always shown.
        if (ep.played) Icon(Icons.Filled.Check, "Watched", Modifier.size(18.dp), tint = brand)
        Icon(
            Icons.Filled.Download, "Download", tint = textDim,
            modifier = Modifier.padding(start = 6.dp).size(36.dp).clip(CircleShape).clickable(onClick = onDownload).padding(8.dp),
        )
    }
}

/** Flips the played mark of the title in [snap] for [user]; a failure is told in [note]. */
internal fun launchTogglePlayed(
    scope: CoroutineScope,
    snap: MutableState<DetailSnapshot?>,
    note: MutableState<String?>,
    api: Api,
    user: User,
): Job? {
    // Returns null, starting no work, when no snapshot has loaded yet.
    val item = snap.value?.item ?: return null
    return scope.launch {
        // The item is captured at launch: if it was unwatched, setPlayed is sent true, and on
        // success the current snapshot's item is marked played while its other fields are kept.
        runCatching { api.setPlayed(user.embyUserId, item.id, !item.played) }
            .onSuccess { snap.value = snap.value?.let { it.copy(item = it.item.copy(played = !item.played)) } }
            .onFailure { note.value = it.message ?: "Couldn’t update." }
    }
}
