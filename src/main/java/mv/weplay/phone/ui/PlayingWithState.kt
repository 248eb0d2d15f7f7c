package mv.weplay.phone.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import mv.weplay.tv.net.MediaInfo
import mv.weplay.tv.net.PlayChoice
import mv.weplay.tv.net.PlayChoices
import mv.weplay.tv.net.SavedSubtitle
import mv.weplay.tv.net.TrackPlan
import mv.weplay.tv.net.TrackPref
import mv.weplay.tv.net.VersionInfo
import mv.weplay.tv.net.audioOptions
import mv.weplay.tv.net.planTracks
import mv.weplay.tv.net.playingWithSummary
import mv.weplay.tv.net.shouldPreferSaved
import mv.weplay.tv.net.subtitleOptions

/**
 * Drives the "Playing with" panel.
 *
 * The track plan comes from the shared [planTracks] helper, fed with the
 * loaded [media], the profile's saved track preference ([pref]) and the
 * current [choice]; [canShow4k] is passed along as the 4K cap. The subtitle
 * readout follows [subtitleMode] and the remembered subtitle ([saved]).
 */
class PlayingWithState(
    val sampleId: String,
    val scopeId: String,
    val exact: Boolean,
    val subtitleMode: String,
) {
    /**
     * Passed to planTracks as the 4K cap. It is false unless set from inside this class.
     */
    var canShow4k: Boolean = false
        private set

    var media: MediaInfo? by mutableStateOf(null)
    var pref: TrackPref? by mutableStateOf(null)
    var saved: SavedSubtitle? by mutableStateOf(null)
    /**
     * Starts from the choice stored for this sample in PlayChoices, or a fresh PlayChoice when
     * none is stored.
     */
    var choice: PlayChoice by mutableStateOf(PlayChoices.get(sampleId) ?: PlayChoice(sampleId))
    var open: Boolean by mutableStateOf(false)

    /**
     * Stays null until media loads. It is recomputed on every read, so it follows changes to pref,
     * choice and media.
     */
    val plan: TrackPlan? get() = media?.let { m ->
        planTracks(sampleId, m.versions, pref, choice, canShow4k)
    }

    /**
     * Empty while media is null, so the size checks below see zero versions.
     */
    val versions: List<VersionInfo> get() = media?.versions ?: emptyList()

    val savedShown: Boolean get() = shouldPreferSaved(saved, subtitleMode)

    /** Only meaningful to surface when there's an actual choice to summarize. */
    val worthShowing: Boolean get() =
        plan?.let { current ->
            versions.size > 1
                || audioOptions(current.streams).size > 1
                || subtitleOptions(current.streams).isNotEmpty()
                || saved != null
        } ?: false

    /**
     * Empty string while there is no plan.
     */
    val summary: String get() = plan?.let { playingWithSummary(it, versions, subtitleMode, savedShown) } ?: ""
}
