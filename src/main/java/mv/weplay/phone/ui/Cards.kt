/*
 * Builds the card composables for browse and detail pages, and the list helpers they use. Every
 * card draws its art through CardImage, which picks a URL with artOr and reports load failures to
 * markArtFailed, so a card that failed once asks artOr for the next fallback. MediaRow lays cards
 * out in a horizontal lazy row. distinctTitles and spotlightEyebrow are pure functions that
 * callers run on a list before it reaches these cards.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import mv.weplay.tv.net.Images
import mv.weplay.tv.net.Item

/** A loaded browse grid with its paging position, as kept in the screen cache. */
data class PagedItems(val items: List<Item>, val total: Int, val fetched: Int)

/**
 * Drops repeated titles, keeping the first: the same film or show held in two libraries (same
 * type, name and year) shows once, and an episode counts by its series, season and number. With
 * [bySeries], all episodes of one series count as one title (Next Up, Recently Added).
 */
fun List<Item>.distinctTitles(bySeries: Boolean = false): List<Item> = distinctBy {
    /**
     * Prefers the series id and falls back to the lower-cased series name, so episodes with only a
     * name still group by series.
     */
    val series = it.seriesId ?: it.seriesName?.lowercase()
    when {
        // Non-episodes, and episodes with no series at all, key on type, trimmed lower-cased name
        // and year, so "Heat " (1995) and "heat" (1995) of type Movie both become
        // "Movie|heat|1995" and only the first is kept.
        it.type != "Episode" || series == null -> "${it.type}|${it.name.trim().lowercase()}|${it.year}"
        bySeries -> "Series|$series"
        // An episode with no number keys on its own id, so it is never merged with another.
        it.indexNumber == null -> "Episode|${it.id}"
        else -> "Episode|$series|${it.parentIndexNumber}|${it.indexNumber}"
    }
}

/** The small line over a browse spotlight card (indices 0 and 5), from the grid's sort. */
internal fun spotlightEyebrow(sort: SortMode, index: Int): String = when (sort) {
    SortMode.Recent -> if (index == 0) "JUST ADDED" else "ALSO NEW"
    SortMode.Newest -> if (index == 0) "NEWEST RELEASE" else "NEW RELEASE"
    // The position is shown one-based, so index 0 reads "TOP RATED · #1" and index 5 reads "TOP
    // RATED · #6".
    SortMode.TopRated -> "TOP RATED · #${index + 1}"
    SortMode.AZ -> "SPOTLIGHT"
}

/** A titled row of cards; draws nothing for an empty list. Landscape cards when [wide]. */
@Composable
fun MediaRow(title: String, items: List<Item>, serverUrl: String, wide: Boolean, onOpen: (Item) -> Unit) {
    // Returns before emitting any layout, so an empty row leaves no title and no top padding
    // behind.
    if (items.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(top = 18.dp)) {
        Text(
            title, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 16.dp, bottom = 10.dp),
        )
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Cells are keyed by position only, so the caller's list order fixes which card sits
            // where.
            items(items.size) { index ->
                with(MediaRowItemContent(items, wide, serverUrl, onOpen)) { Content(index) }
            }
        }
    }
}

/** A 2:3 poster (or its fallback art) with the title under it; in a grid the cell sets the width. */
@Composable
fun PosterCard(item: Item, serverUrl: String, onClick: () -> Unit, width: Int = 120) {
    // Clipping before clickable keeps the press ripple inside the rounded corners; the width
    // defaults to 120 dp unless a grid cell passes its own.
    Column(Modifier.width(width.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)) {
        // Asks for 360-wide poster art, a larger size than the 120 dp card needs.
        PosterCell(item, serverUrl, onClick, imageWidth = 360)
        Text(
            item.name, color = textSecondary, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp, start = 2.dp, end = 2.dp),
        )
    }
}

/** A 16:9 card (backdrop, else poster) with the watch progress and the episode line. */
@Composable
fun LandscapeCard(item: Item, serverUrl: String, onClick: () -> Unit) {
    Column(Modifier.width(240.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).background(surfaceDark)) {
            // The landscape URL is tried first; the lambda names the fallback art to use, backdrop
            // before still.
            CardImage(item, artOr(item.id, Images.landscape(item, serverUrl)) { it.backdrop ?: it.still })
            // The progress bar is drawn only once playback has started, so unwatched cards show no
            // empty track.
            if (item.playedPercentage > 0) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.2f))) {
                    // The percentage is divided by 100 and clamped to 0..1, so a value of 150
                    // still fills at most the whole track.
                    Box(Modifier.fillMaxHeight().fillMaxWidth((item.playedPercentage / 100).toFloat().coerceIn(0f, 1f)).background(brand))
                }
            }
        }
        // For an episode the bold line is the series name, and the episode line under it follows.
        Text(
            item.seriesName ?: item.name, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp, start = 2.dp),
        )
        // The second line appears only when a series name exists, so films and shows show a single
        // line.
        if (item.seriesName != null) {
            Text(item.displayTitle, color = textDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 2.dp))
        }
    }
}

/** A full-width backdrop card of the browse grid, with an [eyebrow] over the title. */
@Composable
fun SpotlightCard(item: Item, serverUrl: String, eyebrow: String, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(14.dp))
            .background(surfaceDark).clickable(onClick = onClick),
    ) {
        // Asks for a 960-wide backdrop and falls back to backdrop, then poster art.
        CardImage(item, artOr(item.id, Images.backdrop(item, serverUrl, 960)) { it.backdrop ?: it.poster })
        // The scrim stays clear over the top 40% and darkens to 90% of the page background at the
        // bottom, so the text laid over it stays readable.
        Box(Modifier.matchParentSize().background(Brush.verticalGradient(0.4f to Color.Transparent, 1f to background.copy(alpha = 0.9f))))
        Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
            Text(eyebrow, color = brand, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
            Text(item.name, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            item.year?.let { Text(it.toString(), color = textDim, fontSize = 12.sp) }
        }
    }
}

/** A browse grid poster: year for films, episode count for shows. */
@Composable
fun BrowseCell(item: Item, serverUrl: String, scope: BrowseScope, onClick: () -> Unit) {
    Column {
        PosterCard(item, serverUrl, onClick)
        // Films show their year; other scopes show the child count only when above 0, so 12 gives
        // "12 episodes", and a 0 count or a missing year adds no line.
        val line = if (scope == BrowseScope.Movies) item.year?.toString()
            else item.childCount.takeIf { it > 0 }?.let { "$it episodes" }
        line?.let { Text(it, color = textFaint, fontSize = 11.sp, modifier = Modifier.padding(start = 2.dp)) }
    }
}

/** A card image that records a failed URL so [artOr] moves on to fallback art. */
@Composable
private fun CardImage(item: Item, url: String?) {
    // The error callback passes the failed request's data, which is the url model given here, to
    // markArtFailed.
    AsyncImage(
        model = url, contentDescription = item.name,
        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
        onError = { err -> markArtFailed(err.result.request.data) },
    )
}
