package mv.weplay.tv.net

/** A playable source for one item. */
data class PlaybackSource(
    val url: String,
    val playSessionId: String,
    val mediaSourceId: String,
    val runTimeTicks: Long,
    val serverStartTicks: Long,
    val playMethod: String,
    val subtitles: List<SubtitleTrackInfo>,
    val audioTracks: List<AudioTrackInfo>,
    val defaultAudioIndex: Int?,
    val hlsSubtitleIndexes: List<Int> = emptyList(),
) { val isHls: Boolean get() = playMethod == "Transcode" }
