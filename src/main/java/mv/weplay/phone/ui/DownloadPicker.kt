/*
 * Shows a download-size picker for one item: it loads the server's options, lists them with the
 * original always first, and starts the tapped one. A tap runs `take`, which checks the local
 * download list and the size cap, asks the server to start the download, builds a URL when none is
 * returned, enqueues it in DownloadCenter and reports one message through `onDone`. The `options`,
 * `loading` and `busy` state is keyed on `item.id`, so it resets when the item changes.
 * `episodeLine` and `formatSize` give the subtitle and size text.
 */
package mv.weplay.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import mv.weplay.phone.download.DownloadCenter
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.ApiException
import mv.weplay.tv.net.DownloadOption
import mv.weplay.tv.net.Item

/**
 * Download-size picker: a small list of sizes. Self-contained: loads its own options, and
 * reports back via [onDone].
 *
 * [modifier] places/sizes the panel (e.g. `fillMaxWidth().padding(...)`).
 */
@Composable
fun DownloadPicker(
    api: Api,
    item: Item,
    serverHost: String?,
    posterUrl: String?,
    onDone: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    var options by remember(item.id) { mutableStateOf<List<DownloadOption>>(emptyList()) }
    var loading by remember(item.id) { mutableStateOf(true) }
    var busy by remember(item.id) { mutableStateOf<String?>(null) } // variant being started
    // Reloads only when `item.id` changes; recompositions for the same item reuse the loaded list.
    LaunchedEffect(item.id) {
        loading = true
        options = api.downloadOptions(item.id)
        loading = false
    }
    // Always offer the original first: add it client-side when the server's list lacks it.
    val displayOptions = remember(options) {
        // E.g. a server list of [720p, 480p] is shown as [original (size unknown), 720p, 480p]; a
        // list that already has "original" is kept in the server's order.
        if (options.any { it.variant == "original" }) options
        else listOf(DownloadOption(variant = "original", sizeBytes = null)) + options
    }

    // Starts the picked variant; busy marks it until the request has finished.
    suspend fun take(picked: DownloadOption) {
        // "original" is sent as a null variant to both DownloadCenter and the API; any other
        // variant passes through unchanged.
        val variant = picked.variant.takeUnless { it == "original" }
        if (DownloadCenter.find(item.id, variant) != null) {
            onDone("Already in your downloads."); return
        }
        // Client-side cap check: refuse before the server round-trip if a file of known size
        // can't fit the per-file cap.
        picked.sizeBytes?.let { size -> DownloadCenter.refusalFor(size)?.let { onDone(it); return } }
        // Set only after the early returns, so an already-downloaded or over-cap pick never shows
        // "Starting…".
        busy = picked.variant
        try {
            val d = api.startDownload(item.id, variant)
            // With no direct URL, builds one as serverUrl + path + "?api_key=" + the encoded
            // playback token.
            val url = d.url ?: (api.playbackToken().let {
                it.serverUrl + d.path + "?api_key=" + Api.enc(it.token)
            })
            // Size comes from the server response, then from the picked option, then falls back to
            // 0.
            DownloadCenter.enqueue(
                itemId = item.id, variant = variant,
                title = item.seriesName ?: item.name,
                subtitle = episodeLine(item),
                fileName = d.fileName, sizeBytes = d.sizeBytes ?: picked.sizeBytes ?: 0L,
                posterUrl = posterUrl, url = url, serverHost = serverHost
            )
            // The server's remaining and limit counts decide the message; remaining 0 gets its own
            // text.
            onDone(if (d.remaining == 0) "That was your last download for today."
            else "Downloading · ${d.remaining} of ${d.limit} left today.")
        } catch (e: ApiException) {
            // An ApiException's message is shown as is; other failures get the generic text.
            onDone(e.message ?: "Couldn’t start that download.")
        } catch (_: Exception) {
            onDone("Couldn’t start that download.")
        } finally { busy = null }
    }

    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x14FFFFFF))
            .border(1.dp, Color(0x26FFFFFF), RoundedCornerShape(12.dp))
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        for (o in displayOptions) {
            // Only the row whose variant matches `busy` is disabled and shows "Starting…"; every
            // tap starts its own coroutine.
            DownloadRow(o, starting = busy == o.variant, onClick = { picked ->
                scope.launch { take(picked) }
            })
        }
        // Shown under the rows while options load; meanwhile only the added original row is
        // listed.
        if (loading) Text(
            "Checking for smaller sizes…", color = Color(0xFF9AA0A6), fontSize = 12.sp,
            fontWeight = FontWeight.Medium, modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)
        )
    }
}

/**
 * Renders one option as a tappable row, with the label and optional hint on the left and the size
 * on the right.
 */
@Composable
private fun DownloadRow(o: DownloadOption, starting: Boolean, onClick: (DownloadOption) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = !starting, onClick = { onClick(o) })
            .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(if (starting) "Starting…" else o.label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (o.hint.isNotBlank()) Text(o.hint, color = Color(0xFF9AA0A6), fontSize = 11.sp)
        }
        // Shows nothing when the size is unknown or not positive.
        Text(formatSize(o.sizeBytes) ?: "", color = Color(0xFFD4D4D4), fontSize = 13.sp)
    }
}

fun episodeLine(item: Item): String? {
    val s = item.parentIndexNumber; val e = item.indexNumber
    // E.g. season 2, episode 5 gives "S2 · E5"; episode 5 alone gives "Episode 5"; a season with
    // no episode gives null.
    return when { s != null && e != null -> "S$s · E$e"; e != null -> "Episode $e"; else -> null }
}

fun formatSize(bytes: Long?): String? {
    if (bytes == null || bytes <= 0) return null
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var v = bytes.toDouble(); var i = 0
    // Divides by 1024 until the value is under 1024 or TB is reached. E.g. 1,536,000 bytes gives
    // 1500 KB, then about 1.46 MB.
    while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
    // MB and above keep one decimal ("1.5 MB"); B and KB are truncated, so 1536 bytes gives "1
    // KB".
    return if (i >= 2) String.format("%.1f %s", v, units[i]) else "${v.toInt()} ${units[i]}"
}
