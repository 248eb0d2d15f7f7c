/*
 * Shows one person's page: it fetches the person through Api.person, keeps the result and any
 * error text in remembered Compose state, and renders an error box with retry, a loading box, or a
 * grid. The grid puts PersonHeader across the full width, then either a note that no titles are in
 * the library or one PosterCard per item, each passed to onOpen when tapped. Retry only bumps
 * refreshTick, which restarts the load, while some auth failures go to onAuthProblem instead of
 * the error box.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import java.util.concurrent.CancellationException

import mv.weplay.tv.net.Api
import mv.weplay.tv.net.ApiException
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.PersonPage
import mv.weplay.tv.net.User

/** A single person and the library titles they're in. */
@Composable
fun PersonScreen(
    api: Api,
    user: User,
    personId: Int,
    onOpen: (Item) -> Unit,
    onAuthProblem: (code: String, message: String) -> Unit,
) {
    var page by remember { mutableStateOf<PersonPage?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Its value is never read for display; incrementing it only changes a key of the
    // LaunchedEffect below so the load runs again.
    var refreshTick by remember { mutableStateOf(0) }

    // A change to personId or refreshTick cancels the running load and starts a new one; page is
    // not cleared, so an earlier result stays until the new one arrives.
    LaunchedEffect(personId, refreshTick) {
        error = null
        try {
            page = api.person(personId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // These three codes leave error null, so the screen keeps its loading box or previous
            // page while the caller handles sign-in.
            if (e.code == "reauth_required" || e.code == "unauthorized" || e.code == "account_disabled") {
                onAuthProblem(e.code, e.message ?: "Please sign in again.")
            } else {
                error = e.message ?: "Couldn’t load this person."
            }
        } catch (e: Exception) {
            error = "Couldn’t load this person."
        }
    }

    // A local copy is needed because a delegated var cannot be smart-cast to non-null inside the
    // when.
    val p = page
    when {
        // Error is checked first, so it wins even when a page from an earlier load is still held;
        // retry increments the tick and reruns the effect.
        error != null -> ErrorBox(error!!) { refreshTick++ }
        p == null -> LoadingBox()
        else -> LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 108.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // maxLineSpan makes the header fill a whole row however many adaptive columns fit, for
            // example three at about 340dp of content width.
            item(span = { GridItemSpan(maxLineSpan) }) { PersonHeader(p) }
            if (p.items.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        "None of ${p.name}’s titles are in the library yet.",
                        modifier = Modifier.padding(top = 8.dp),
                        color = textDim,
                        fontSize = 14.sp,
                    )
                }
            } else {
                // Keys must be unique within the grid, so two items with the same id would fail at
                // layout.
                items(p.items, key = { it.id }) { item ->
                    PosterCard(item, user.serverUrl, { onOpen(item) }, width = 108)
                }
            }
        }
    }
}

/**
 * Lays out the header row of an 88dp circular photo beside the name and optional known-for line,
 * then an optional biography and the section title.
 */
@Composable
private fun PersonHeader(p: PersonPage) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clip comes before background so the dark fill is circular; it is all that shows when
            // photoUrl is null or the image has not loaded.
            Box(modifier = Modifier.size(88.dp).clip(CircleShape).background(surfaceDark)) {
                p.photoUrl?.let {
                    AsyncImage(
                        model = it,
                        contentDescription = p.name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            Spacer(Modifier.width(16.dp))
            Column {
                Text(
                    p.name,
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                p.knownFor?.let {
                    Text(it, color = textDim, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
                }
            }
        }
        // A long biography is cut to five lines ending in an ellipsis.
        p.biography?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 12.dp),
                color = textDim,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                maxLines = 5,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(14.dp))
        Text("In the library", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}
