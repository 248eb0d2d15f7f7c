/*
 * Handles track changes for the phone player. Each change re-applies the audio track at audioIndex
 * through applyLocalAudio. It then compares the normalized language of that track in
 * resolved.audioTracks with the language of the first selected audio group in the player, and
 * writes the result to audioMismatch. Both MutableStates are shared with the screen, which sets
 * audioIndex and reads audioMismatch.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import mv.weplay.tv.net.PlaybackSource
import mv.weplay.tv.player.normalizeLang

/** Phone [PlayerScreen]: audio-track listener.
 *  On every track change it applies the chosen audio track and flags when the
 *  selected audio language differs from the chosen one. */
class AudioMismatchListener(
    private val exo: ExoPlayer,
    private val resolved: PlaybackSource,
    private val audioIndex: MutableState<Int?>,
    private val audioMismatch: MutableState<Boolean>,
) : Player.Listener {

    override fun onTracksChanged(tracks: Tracks) {
        // Re-apply the chosen audio track whenever the tracks change.
        applyLocalAudio(resolved, exo, audioIndex.value)
        // Flag a mismatch when the selected audio group's language differs from the chosen track's.
        val chosen = normalizeLang(resolved.audioTracks.firstOrNull { it.index == audioIndex.value }?.language)
        var applied: String? = null
        // Only the first selected audio group is read, and only its first format's language is
        // compared.
        for (group in exo.currentTracks.groups) {
            // Groups of other types, and audio groups that are not selected, are skipped.
            if (group.type != C.TRACK_TYPE_AUDIO || !group.isSelected) continue
            // The languages come from exo.currentTracks rather than the tracks argument.
            applied = group.getTrackFormat(0).language
            break
        }
        val appliedLang = normalizeLang(applied)
        // If either language normalizes to null, no mismatch is flagged, so untagged streams never
        // show it. Example: chosen "en", applied null gives false.
        audioMismatch.value = chosen != null && appliedLang != null && chosen != appliedLang
    }
}
