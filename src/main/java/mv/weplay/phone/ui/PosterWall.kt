/*
 * Draws an animated, blurred poster backdrop behind other content. PosterWall fetches poster URLs
 * once, removes duplicates and deals them round-robin into three columns. Each DriftColumn stacks
 * two copies of a PosterStrip and slides that stack vertically by half its measured height per
 * cycle, so the loop can restart without a visible jump. Until URLs arrive, or for a column that
 * gets none, the strips show gradient placeholder tiles instead. A scrim and a radial wash are
 * then drawn over the mosaic, in declaration order.
 */
package mv.weplay.phone.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import mv.weplay.tv.net.Api

/**
 * Placeholder tile i uses gradient i % 3, so six placeholders cycle through these three pairs
 * twice.
 */
private val PLACEHOLDER_GRADIENTS: List<List<Color>> = listOf(
    listOf(Color(0xFF16323A), Color(0xFF0C1418)),
    listOf(Color(0xFF2A2333), Color(0xFF12101A)),
    listOf(Color(0xFF123039), Color(0xFF0A171C)),
)

private const val COLUMNS = 3
/**
 * Each column gets its own period (indexed col % 3), so the columns drift out of step with each
 * other.
 */
private val DURATIONS_MS = intArrayOf(46_000, 62_000, 54_000)

/**
 * Poster-wall backdrop: a column grid of posters on a slow vertical drift, heavily blurred and
 * dimmed, under a top-to-bottom scrim and a faint brand-coloured radial wash.
 * While no posters are available, flat gradient placeholders are shown so the backdrop is never blank.
 */
@Composable
fun PosterWall(api: Api) {
    // Starts empty, so the placeholders render until the fetch below completes.
    var posters by remember { mutableStateOf(emptyList<String>()) }
    // Keyed on Unit, so the fetch runs once while this composable stays in the composition;
    // distinct() drops repeated URLs before they are split into columns.
    LaunchedEffect(Unit) {
        posters = api.posters().distinct()
    }

    Box(Modifier.fillMaxSize().background(background), contentAlignment = Alignment.TopStart) {
        // Heavily blurred, dimmed mosaic.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .blur(9.dp)
                .graphicsLayer { alpha = 0.5f },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Round-robin split: with 8 posters, column 0 gets indices 0,3,6, column 1 gets 1,4,7
            // and column 2 gets 2,5; take(6) caps each column, so at most 18 posters are shown.
            // With fewer than three posters, some columns receive an empty slice and show
            // placeholders.
            repeat(COLUMNS) { col ->
                val slice = posters.filterIndexed { index, _ -> index % COLUMNS == col }.take(6)
                // Only the middle column (col 1) runs in reverse, so it drifts against its
                // neighbours.
                DriftColumn(
                    images = slice,
                    durationMs = DURATIONS_MS[col % DURATIONS_MS.size],
                    reverse = col % COLUMNS == 1,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Top-to-bottom scrim fading the wall into the background.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to background.copy(alpha = 0.45f),
                    0.46f to background.copy(alpha = 0.75f),
                    0.85f to background,
                ),
            ),
        )

        // Faint brand-coloured radial wash.
        Box(
            Modifier.fillMaxSize().background(
                Brush.radialGradient(
                    colors = listOf(brand.copy(alpha = 0.10f), Color.Transparent),
                    radius = 1100f,
                ),
            ),
        )
    }
}

@Composable
private fun DriftColumn(
    images: List<String>,
    durationMs: Int,
    reverse: Boolean,
    modifier: Modifier = Modifier,
) {
    // Height in pixels of the doubled stack; it stays 0 until the first layout, which keeps the
    // translation at 0.
    var trackHeight by remember { mutableStateOf(0) }
    val transition = rememberInfiniteTransition(label = "drift")
    // Rises linearly from 0 to 1 over durationMs, then jumps back to 0.
    val shift by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMs, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "driftFraction",
    )

    Column(
        modifier = modifier.graphicsLayer {
            // Translate by half the doubled track, then restart, so the loop is seamless.
            val half = trackHeight / 2f
            // Example: a track of 2000 px gives half = 1000; going forward, shift 0.25 gives -250
            // and shift 1 gives -1000, where the second copy sits about where the first began. In
            // reverse the offset runs from -1000 up to 0, so the content moves downward.
            translationY = if (half <= 0f) 0f else if (reverse) -half * (1f - shift) else -half * shift
        },
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Measures the whole doubled stack; the graphicsLayer block above reads this state, so a
        // new height changes the offset without rebuilding the posters.
        Box(Modifier.onGloballyPositioned { trackHeight = it.size.height }) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                repeat(2) { PosterStrip(images) } // duplicate for the seamless loop
            }
        }
    }
}

@Composable
private fun PosterStrip(images: List<String>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty slice still yields six tiles of the same 2:3 shape, keeping the column height
        // non-zero.
        if (images.isEmpty()) {
            repeat(6) { i ->
                Box(
                    Modifier.fillMaxWidth().aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            Brush.linearGradient(
                                colors = PLACEHOLDER_GRADIENTS[i % PLACEHOLDER_GRADIENTS.size],
                            ),
                        ),
                )
            }
        } else {
            // Images load asynchronously; the dark background shows until a load finishes, and
            // Crop fills the 2:3 tile.
            images.forEach { url ->
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(8.dp)).background(Color(0xFF10161D)),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
