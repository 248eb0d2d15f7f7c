/*
 * Draws the phone's downloads screen from the record list that DownloadCenter.items publishes. At
 * the top is a storage card with a usage readout, a two-part usage bar and a switch for
 * downloading over mobile data, followed by an entitlement warning and then either an empty-state
 * message or a lazy list of rows. The entitlement flag starts true and is refreshed once when the
 * screen enters composition; its State holder is passed down so the rows read the same value. In
 * each DownloadRow, the record's state picks the label of an action pill through a Quad, and the
 * same state routes a tap to play, pause or resume. Removal goes through a confirm dialog, and
 * statusLine builds the row's second text line.
 */
package mv.weplay.phone.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import mv.weplay.phone.download.DownloadCenter
import mv.weplay.tv.download.DownloadRecord
import mv.weplay.tv.download.DownloadState

/** My Downloads — every offline item (active, paused, queued, finished),
 *  with pause/resume/remove and a phone-storage budget readout.
 *  [showHeader] controls whether the "Downloads" title is drawn. */
@Composable
fun DownloadsScreen(
    onPlay: (DownloadRecord) -> Unit,
    modifier: Modifier = Modifier,
    showHeader: Boolean = true,
) {
    // Collected as Compose state, so the screen recomposes each time DownloadCenter.items
    // publishes a new list.
    val items by DownloadCenter.items.collectAsState()
    // Kept as a State object as well as a delegated var, so the same holder can be handed to
    // DownloadsItemContent. It starts true, so no lock warning flashes before the refresh returns.
    val entitledState = remember { mutableStateOf(true) }
    var entitled by entitledState
    // Local copy of the "download over mobile data" setting shown by the switch.
    var cellular by remember { mutableStateOf(DownloadCenter.cellularAllowed()) }
    // Keyed on Unit, so the refresh runs once each time the screen enters composition. Assigning
    // the result updates both the warning below and the rows that share entitledState.
    LaunchedEffect(Unit) { entitled = DownloadCenter.refreshEntitlement() }
    val glassCapable = rememberGlassCapable()
    Column(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        if (showHeader) {
            Text("Downloads",
                fontSize = 22.sp, fontWeight = FontWeight.Bold, color = textPrimary,
                modifier = Modifier.padding(top = 20.dp, bottom = 10.dp))
        } else {
            Spacer(Modifier.height(6.dp))
        }

        // Called directly on each recomposition of this screen rather than observed, so the figure
        // is only as fresh as the last recomposition.
        val used = DownloadCenter.bytesUsed()
        // Storage card — one glass surface carrying the budget readout, a
        // Done-vs-still-downloading split bar, and the cellular-data switch.
        Column(modifier = Modifier.fillMaxWidth()
            .glass(RoundedCornerShape(16.dp), glassCapable)
            .padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // formatSize can return null. The used figure then falls back to "0 B".
                Text("${formatSize(used) ?: "0 B"} of ${formatSize(DownloadCenter.storageCeiling)} used",
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = textPrimary,
                    modifier = Modifier.weight(1f))
                Text("${items.size} ${if (items.size == 1) "title" else "titles"}",
                    fontSize = 11.5.sp, color = textDim)
            }
            // Clamped to at least 1 so a zero ceiling cannot cause a division by zero in the two
            // fractions below.
            val ceil = DownloadCenter.storageCeiling.toFloat().coerceAtLeast(1f)
            // Share of the ceiling taken by finished items, clamped to 0..1. For example, 4 GB
            // done against a 10 GB ceiling gives 0.4.
            val doneFrac = (items.filter { it.state == DownloadState.DONE }
                .sumOf { it.bytesDone }.toFloat() / ceil).coerceIn(0f, 1f)
            // Bytes already written by unfinished items, clamped to whatever the done share
            // leaves. Because of that clamp, the two segments together never exceed the full
            // track.
            val pendingFrac = (items.filter { it.state != DownloadState.DONE }
                .sumOf { it.bytesDone }.toFloat() / ceil).coerceIn(0f, 1f - doneFrac)
            Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
                .height(6.dp).clip(RoundedCornerShape(50))
                .background(Color.White.copy(alpha = 0.08f))) {
                // Inside a Row, each child is measured against the width still left, so this first
                // segment takes doneFrac of the whole track.
                if (doneFrac > 0f) Box(modifier = Modifier.fillMaxWidth(doneFrac).height(6.dp)
                    .background(brand))
                // Dividing by the width left turns the fraction back into a share of the whole
                // track. With done 0.4 and pending 0.1, this gives 0.1 / 0.6 ≈ 0.167 of the
                // remaining 60%, which is 10% of the track. The 0.001 floor avoids dividing by
                // zero when done fills the track.
                if (pendingFrac > 0f) Box(
                    modifier = Modifier.fillMaxWidth(pendingFrac / (1f - doneFrac).coerceAtLeast(0.001f))
                        .height(6.dp).background(brand.copy(alpha = 0.4f)),
                )
            }
            // Cellular toggle, inside the card.
            Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable {
                    // The local flag flips first so the switch and caption update at once. The new
                    // value is then passed to DownloadCenter.
                    cellular = !cellular
                    DownloadCenter.setCellularAllowed(cellular)
                },
                verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Download over mobile data", fontSize = 14.sp, color = textPrimary)
                    Text(if (cellular) "On — downloads use your data plan" else "Off — downloads wait for Wi-Fi",
                        fontSize = 11.sp, color = textDim)
                }
                // The switch itself has no click handler; taps land on the surrounding clickable
                // Row.
                GlassSwitch(on = cellular)
            }
        }
        // Only a warning: the list below stays visible, and the rows get the same entitlement
        // through entitledState.
        if (!entitled) {
            Text("Your subscription doesn’t include downloads right now, so these can’t be played. Renew to watch them again.",
                fontSize = 12.sp, color = Color(0xFFE9A23B),
                modifier = Modifier.padding(top = 12.dp))
        }

        if (items.isEmpty()) {
            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                Text("Nothing downloaded yet.\nLook for the download button on a film or episode.",
                    fontSize = 13.sp, color = Color(0xFF6B7075))
            }
        } else {
            LazyColumn(modifier = Modifier.padding(top = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying rows by record key keeps each row's remembered state, such as a pending
                // delete dialog, attached to its record when the list changes order. The value
                // returned by DownloadsItemContent is invoked with this item scope and the index.
                items(items.size, key = { items[it].key }) { index ->
                    DownloadsItemContent(items, glassCapable, onPlay, entitledState)(this, index)
                }
                // Breathing room under the last row.
                item { Spacer(Modifier.height(120.dp)) }
            }
        }
    }
}

/** Custom switch: white thumb sliding over a brand-coloured (on) or translucent (off) track. */
@Composable
private fun GlassSwitch(on: Boolean) {
    // The thumb's start padding animates between 3 dp (off) and 21 dp (on) over 200 ms. The 3 dp
    // top padding centres the 21 dp thumb in the 27 dp track (3 + 21 + 3).
    val offset by animateDpAsState(
        targetValue = if (on) 21.dp else 3.dp,
        animationSpec = tween(200, easing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)),
        label = "switch",
    )
    Box(modifier = Modifier.size(width = 46.dp, height = 27.dp)
        .clip(RoundedCornerShape(50))
        .background(if (on) brand else Color.White.copy(alpha = 0.16f)),
        contentAlignment = Alignment.TopStart) {
        Box(modifier = Modifier.padding(start = offset, top = 3.dp)
            .size(21.dp).clip(CircleShape).background(Color.White))
    }
}

/**
 * Draws one download record as a card. The unlocked flag gates only the Play action; pause, resume
 * and remove work either way.
 */
@Composable
internal fun DownloadRow(record: DownloadRecord, unlocked: Boolean, glassCapable: Boolean, onPlay: () -> Unit) {
    // Keyed to the record so the confirm dialog stays with its row.
    var confirmDelete by remember(record.key) { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth()
            .glass(RoundedCornerShape(16.dp), glassCapable, false, true)
            .padding(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spacer sits inside the let block, so a record without a poster leaves no gap
            // before the text.
            record.posterUrl?.let {
                AsyncImage(
                    model = it, contentDescription = null,
                    modifier = Modifier.size(width = 76.dp, height = 46.dp)
                        .clip(RoundedCornerShape(8.dp)).background(surfaceDark),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(10.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(record.title, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, color = textPrimary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle is joined with " · " only when present, for example "Episode 2 ·
                // 45% of 1.2 GB". Without a subtitle, only the status text is shown.
                val sub = buildString {
                    record.subtitle?.let { append(it).append(" · ") }
                    append(statusLine(record))
                }
                Text(sub, fontSize = 11.sp, color = textDim, maxLines = 1,
                    modifier = Modifier.padding(top = 2.dp))
            }
            // Action button: text on a filled pill.
            val (label, bg, fg, clickable) = when (record.state) {
                // A locked finished item still gets a clickable pill, but the tap handler below
                // does nothing unless unlocked is true.
                DownloadState.DONE ->
                    if (unlocked) Quad("Play", brand, onBrand, true) else Quad("Locked", Color.White.copy(alpha = 0.12f), textPrimary, true)
                DownloadState.RUNNING -> Quad("Pause", Color.White.copy(alpha = 0.12f), textPrimary, true)
                // Paused and failed records share the Resume action. Both reach
                // DownloadCenter.resume through the else branch below.
                DownloadState.PAUSED, DownloadState.FAILED -> Quad("Resume", Color.White.copy(alpha = 0.12f), textPrimary, true)
                // A queued record gets a transparent, non-clickable pill, so the tap handler never
                // runs for it.
                DownloadState.QUEUED -> Quad("Queued", Color.Transparent, textFaint, false)
            }
            Text(label, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, color = fg,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(bg)
                    .clickable(enabled = clickable) {
                        // The state is read again at tap time and matched in the same order as the
                        // labels above.
                        when (record.state) {
                            DownloadState.DONE -> if (unlocked) onPlay()
                            DownloadState.RUNNING -> DownloadCenter.pause(record)
                            else -> DownloadCenter.resume(record)
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp))
        }
        // Progress bar while not finished.
        if (record.state != DownloadState.DONE) {
            // The progress is passed as a lambda, so it is read when the bar draws rather than
            // captured once.
            LinearProgressIndicator(
                progress = { record.progress },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(3.dp),
                color = Color(0xFF53D1D8), trackColor = Color(0x1AFFFFFF),
            )
        }
        // Any error text on the record is shown under the progress bar, whatever the record's
        // state.
        record.error?.let {
            Text(it, fontSize = 11.sp, color = Color(0xFFE9A23B),
                modifier = Modifier.padding(top = 6.dp))
        }
        Text("Remove", fontSize = 11.sp, color = Color(0xFF6B7075),
            modifier = Modifier.padding(top = 6.dp)
                .clip(RoundedCornerShape(6.dp))
                .clickable { confirmDelete = true }
                .padding(horizontal = 6.dp, vertical = 4.dp))
    }

    // The dialog is drawn outside the card Column but still belongs to this row, because
    // confirmDelete is remembered per record key.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    DownloadCenter.remove(record)
                }) { Text("Delete", color = brand) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
            },
            title = { Text("Delete this download?") },
            text = {
                Text("“${record.title}” will be deleted from this phone. " +
                    "Downloading it again will use another of your daily downloads.")
            },
            containerColor = surfaceDark,
            titleContentColor = textPrimary,
            textContentColor = textDim,
        )
    }
}

/** Status text for a record's second line. */
private fun statusLine(r: DownloadRecord): String = when (r.state) {
    // Finished items show their size on disk, falling back to "Ready" when formatSize returns
    // null.
    DownloadState.DONE -> formatSize(r.bytesDone) ?: "Ready"
    DownloadState.RUNNING -> {
        // The percentage is truncated, not rounded: a progress of 0.456 shows as 45%.
        val pct = (r.progress * 100).toInt()
        val size = formatSize(r.sizeBytes) ?: "…"
        "$pct% of $size"
    }
    // A paused record shows its error text instead of "Paused" when it has one.
    DownloadState.PAUSED -> r.error ?: "Paused"
    DownloadState.FAILED -> "Stopped"
    DownloadState.QUEUED -> "Waiting"
}

/** (label, background, foreground, clickable) — local type for the when-branch. */
private data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)
