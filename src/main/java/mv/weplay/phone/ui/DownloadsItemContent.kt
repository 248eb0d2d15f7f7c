package mv.weplay.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import mv.weplay.tv.download.DownloadRecord

/** Row content for the download at a list index; tapping it plays that download. */
class DownloadsItemContent(
    private val items: List<DownloadRecord>,
    private val translucent: Boolean,
    private val onPlay: (DownloadRecord) -> Unit,
    private val entitledState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index is the list index; rec is captured so the tap plays this row's record.
        val rec = items[index]
        // Reading entitledState.value during composition makes the row recompose when it changes.
        DownloadRow(rec, entitledState.value, translucent) { onPlay(rec) }
    }
}
