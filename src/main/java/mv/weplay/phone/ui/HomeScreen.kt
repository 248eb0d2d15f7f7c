/*
 * Shows the home page for one user and kid flag: a load runs in a LaunchedEffect, its result
 * replaces the on-screen data and is written to a shared screen cache, and the composable picks a
 * loading, error, empty or content view from that state. Content is one vertical scroll column
 * holding the hero carousel, an optional announcement and the poster rows in fixed order, then any
 * catalog rows. The carousel keeps one selected index that a timer, horizontal swipes and dot taps
 * all write, and two crossfades redraw the backdrop and the copy from it. HeroButton styles its
 * actions.
 */
package mv.weplay.phone.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.ApiException
import mv.weplay.tv.net.HeroSlide
import mv.weplay.tv.net.Images
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.User

/**
 * Home screen: an auto-rotating hero carousel above the poster rails.
 * Cached data is shown while reloading; session errors are handed to
 * [onAuthProblem].
 */
@Composable
fun HomeScreen(
    api: Api,
    user: User,
    kid: Boolean,
    onOpen: (Item) -> Unit,
    onPlay: (Item) -> Unit,
    onAuthProblem: (code: String, message: String) -> Unit,
) {
    val cache = LocalScreenCache.current
    // The key holds both the user id and the kid flag, so each profile and mode gets its own cache
    // entry, for example "home:42:true" for user 42 in kid mode.
    val cacheKey = "home:${user.embyUserId}:$kid"
    // Starts from the cached copy so content shows immediately, while loading still starts true.
    // Keyed on cacheKey, so another user or kid flag never keeps the previous view's rows.
    var data by remember(cacheKey) { mutableStateOf(cache.get<HomeData>(cacheKey) ?: HomeData()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped only by the retry buttons; since it is an effect key, each increment reruns the load
    // even when user and kid are unchanged.
    var reloadKey by remember { mutableStateOf(0) }

    // Restarts, cancelling any load in flight, whenever the user, the kid flag or reloadKey
    // changes.
    LaunchedEffect(user.embyUserId, kid, reloadKey) {
        // Clearing error here means an old message never outlives a new attempt.
        loading = true
        error = null
        try {
            // If the loader starts child coroutines, coroutineScope waits for all of them, and a
            // failing child reaches the catch below as an exception.
            val fresh = coroutineScope { loadHomeData(kid, api, user) }
            data = fresh
            // The cache is written only after a successful load, so a failed reload leaves the
            // last good copy in place.
            cache.put(cacheKey, fresh)
        } catch (e: Exception) {
            // Rethrown so that cancellation from a key change or from leaving the screen ends the
            // effect instead of being shown as an error.
            if (e is CancellationException) throw e
            // These three codes hand off to the caller and leave error null, so no error box is
            // shown for them.
            if (e is ApiException && (e.code == "reauth_required" || e.code == "unauthorized" || e.code == "account_disabled")) {
                onAuthProblem(e.code, e.message ?: "Please sign in again.")
            } else {
                error = if (e is ApiException) e.message else "Couldn’t load your library."
            }
        } finally {
            loading = false
        }
    }

    // The order matters: cached rows stay visible during a reload and after a failed one, and the
    // loading or error views only replace them when there is nothing to show.
    if (loading && data.isEmpty) {
        LoadingBox()
    } else if (error != null && data.isEmpty) {
        ErrorBox(error!!, onRetry = { reloadKey++ })
    } else if (data.isEmpty) {
        ErrorBox("Nothing to watch here yet.", onRetry = { reloadKey++ })
    } else {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            HeroCarousel(
                data.hero,
                serverUrl = user.serverUrl,
                onPlay = onPlay,
                onInfo = onOpen,
            )
            data.announcement?.let { AnnouncementBanner(it) }
            MediaRow("Continue Watching", data.resume, user.serverUrl, wide = true, onOpen)
            MediaRow("Next Up", data.nextUp, user.serverUrl, wide = true, onOpen)
            MediaRow("Recently Added", data.recent, user.serverUrl, wide = false, onOpen)
            for (row in data.catalog) {
                MediaRow(row.title, row.items, user.serverUrl, wide = false, onOpen)
            }
            Spacer(Modifier.height(200.dp))
        }
    }
}

/** Brand-tinted banner for the home announcement. */
@Composable
private fun AnnouncementBanner(message: String) {
    // The outer padding acts as a margin, and the clip comes before the background so the tint is
    // rounded; the second padding insets the text inside the tint.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(brand.copy(alpha = 0.14f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(message, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Each slide stays up 9 seconds before the timer moves on.
 */
private const val HERO_ROTATE_MS = 9_000L
/**
 * Converted to pixels at swipe time, so at a density of 3 a drag needs at least 150 px to count.
 */
private val HERO_SWIPE_MIN = 50.dp

/**
 * Auto-rotating top spotlight: full-bleed backdrop (Crossfade), bottom/left
 * scrims, the title art, rating line, a short synopsis, and Play /
 * More Info buttons. Swipe left/right to step through; tap the art to
 * open the title page.
 */
@Composable
private fun HeroCarousel(
    list: List<HeroSlide>,
    serverUrl: String,
    onPlay: (Item) -> Unit,
    onInfo: (Item) -> Unit,
) {
    // Returning before any state is remembered means an empty list draws nothing and starts no
    // timer.
    if (list.isEmpty()) return
    // Keyed on the list, so new slides start again from the first one and list[index] cannot go
    // out of range.
    var index by remember(list) { mutableStateOf(0) }
    // Auto-advance; the key includes index so a manual swipe restarts the timer.
    LaunchedEffect(list, index) {
        if (list.size > 1) {
            // A swipe or a dot tap changes index, which cancels this delay, so the wait always
            // counts from the last change.
            delay(HERO_ROTATE_MS)
            // Wraps at the end: with three slides, index 2 becomes 0.
            index = (index + 1) % list.size
        }
    }
    val slide = list[index]
    Box(
        Modifier
            .fillMaxWidth()
            .height(452.dp)
            .background(surfaceDark)
            // Manual step: drag left → next, right → previous; wraps both ways.
            // Keyed on the list, so a new list restarts the gesture block with its own index state.
            .pointerInput(list) {
                // Holds the running horizontal distance of the current drag; negative means a
                // leftward drag.
                var total = 0f
                detectHorizontalDragGestures(
                    onDragStart = { total = 0f },
                    onDragEnd = {
                        if (abs(total) >= HERO_SWIPE_MIN.toPx() && list.size > 1) {
                            // The if binds as "1 else (list.size - 1)", so both directions stay
                            // non-negative before the modulo: with four slides, a right drag from
                            // 0 gives (0 + 3) % 4 = 3, and a left drag from 3 gives (3 + 1) % 4 =
                            // 0.
                            index = (index + if (total < 0) 1 else -1 + list.size) % list.size
                        }
                    },
                    onHorizontalDrag = { change, dragAmount -> total += dragAmount; change.consume() },
                )
            }
            .clickable { onInfo(slide.item) },
    ) {
        // Backdrop crossfades as the active slide changes.
        Crossfade(
            targetState = slide,
            animationSpec = tween(700),
            label = "hero-art",
        ) { s ->
            AsyncImage(
                // Falls back to the item's own backdrop when the slide has none.
                model = s.backdropUrl ?: Images.backdrop(s.item, serverUrl, maxWidth = 1280),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                alignment = Alignment.TopCenter,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Bottom fade into the page background, and a darker left edge behind the copy.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(0f to Color.Transparent, 0.5f to background.copy(alpha = 0.3f), 1f to background),
            ),
        )
        Box(
            Modifier.matchParentSize().background(
                Brush.horizontalGradient(0f to background.copy(alpha = 0.9f), 0.5f to background.copy(alpha = 0.4f), 1f to Color.Transparent),
            ),
        )
        // Title, meta and buttons crossfade with the slide.
        Crossfade(
            targetState = slide,
            animationSpec = tween(700),
            label = "hero-copy",
        ) { s ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(start = 16.dp, end = 16.dp, bottom = 26.dp),
                verticalArrangement = Arrangement.Bottom,
            ) {
                // A slide's own logo wins; with no logo URL, the title is drawn as large text
                // instead.
                val art = s.logoUrl ?: Images.logo(s.item, serverUrl, maxWidth = 500)
                if (art != null) {
                    AsyncImage(
                        model = art,
                        contentDescription = s.title,
                        contentScale = ContentScale.Fit,
                        alignment = Alignment.CenterStart,
                        modifier = Modifier.height(84.dp).fillMaxWidth(0.75f),
                    )
                } else {
                    Text(
                        s.title,
                        color = textPrimary,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-1).sp,
                        lineHeight = 43.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Year and rating line.
                Row(
                    Modifier.padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    s.year?.let {
                        Text(it.toString(), color = Color(0xFFE5E5E5), fontSize = 13.sp)
                    }
                    s.item.communityRating?.let {
                        Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xFFFBBF24))
                        Text(
                            String.format(Locale.US, "%.1f", it),
                            color = Color(0xFFE5E5E5),
                            fontSize = 13.sp,
                        )
                    }
                }
                // The synopsis is capped at three lines and ellipsized, so a long overview does
                // not push the buttons out of the 452 dp box.
                s.overview?.let {
                    Text(
                        it,
                        color = textSecondary,
                        fontSize = 13.5.sp,
                        lineHeight = 19.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                // Buttons — one primary (white) plus one translucent.
                Row(
                    Modifier.padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    HeroButton("Play", Icons.Filled.PlayArrow, primary = true) { onPlay(s.item) }
                    HeroButton("More Info", Icons.Outlined.Info, primary = false) { onInfo(s.item) }
                }
            }
        }
        // Slide pager dots.
        if (list.size > 1) {
            // Dots are drawn only when there is more than one slide, the same condition that
            // enables the timer and swipes.
            Row(
                Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (i in list.indices) {
                    // Each dot animates its own width, so the selected dot grows to 22 dp while
                    // the previous one shrinks back to 5 dp.
                    val w by animateDpAsState(targetValue = if (i == index) 22.dp else 5.dp, label = "dot")
                    Box(
                        Modifier
                            .height(5.dp)
                            .width(w)
                            .clip(RoundedCornerShape(50))
                            .background(if (i == index) Color.White else Color.White.copy(alpha = 0.4f))
                            .clickable { index = i },
                    )
                }
            }
        }
    }
}

/** Hero action button: solid white when primary, glass otherwise. */
@Composable
private fun HeroButton(label: String, icon: ImageVector, primary: Boolean, onClick: () -> Unit) {
    val glassCapable = rememberGlassCapable()
    val shape = RoundedCornerShape(14.dp)
    // The shadow is applied before the clip so it can spread outside the rounded shape, and the
    // clip comes before the white fill so the fill is rounded.
    val modifier = if (primary) {
        Modifier
            .shadow(12.dp, shape, clip = false, spotColor = Color.White.copy(alpha = 0.14f))
            .clip(shape)
            .background(Color.White)
    } else {
        Modifier.glass(shape, glassCapable)
    }
    // clickable sits inside the shape modifiers and before the padding, so the ripple stays within
    // the rounded shape and the padding is part of the touch area.
    Row(
        modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // On the white primary button the page background colour is used for the icon and label to
        // keep contrast; the glass button uses the primary text colour.
        val tint = if (primary) background else textPrimary
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
        Spacer(Modifier.width(7.dp))
        Text(label, color = tint, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
