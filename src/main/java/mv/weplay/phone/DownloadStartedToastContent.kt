package mv.weplay.phone

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import mv.weplay.phone.ui.DownloadStartedToast

/**
 * Confirmation shown when a download has just been started; points the user to the Downloads section.
 */
internal val downloadStartedToastContent: @Composable AnimatedVisibilityScope.() -> Unit = {
    DownloadStartedToast("Track it under Downloads, below.")
}
