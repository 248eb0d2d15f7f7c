package mv.weplay.tv.net

/** Playback versions of an item plus its series id, if any. */
data class MediaInfo(
    val seriesId: String?,
    val versions: List<VersionInfo>,
)
