/*
 * Turns onQualityClick and its eight arguments into a plain no-argument callback, so a click
 * handler can be stored as one object. The constructor captures the quality callback and seven
 * MutableStates by reference. Values onQualityClick reads are therefore current at click time, and
 * what it writes reaches every holder of the same state.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.MutableState

/** Phone [PlayerScreen] callback; the body is the top-level [onQualityClick]. */
class QualityClick(
    private val onQuality: () -> Unit,
    private val needsResume: MutableState<Boolean>,
    private val showQuality: MutableState<Boolean>,
    private val diagnosticsVisible: MutableState<Boolean>,
    private val audioIndex: MutableState<Int?>,
    private val audioMismatch: MutableState<Boolean>,
    private val firstIsLive: MutableState<Boolean>,
    private val showAudio: MutableState<Boolean>,
) : () -> Unit {

    /**
     * Six of these are MutableState<Boolean>, so swapping two of them still compiles; keep the
     * order matching onQualityClick's parameters.
     */
    override fun invoke() {
        onQualityClick(onQuality, needsResume, showQuality, diagnosticsVisible, audioIndex, audioMismatch, firstIsLive, showAudio)
    }
}
