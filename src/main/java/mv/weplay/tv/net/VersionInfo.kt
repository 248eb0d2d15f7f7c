package mv.weplay.tv.net

/** One selectable media version (file/quality). */
data class VersionInfo(
    val id: String,
    /** Raw item name (the edition tag is parsed from it), may be null. */
    val name: String?,
    /** File size if known (bytes), else null. */
    val sizeBytes: Long?,
    /** Duration in ticks if known, else null. */
    val runTimeTicks: Long?,
    val streams: List<StreamInfo>,
) {
    /**
     * Only the first stream typed exactly "Video" counts; without one, height and width read as 0.
     * This is recomputed on every access.
     */
    private val video: StreamInfo? get() = streams.firstOrNull { it.type == "Video" }
    /** Pixel height of the video stream (0 if unknown). */
    val height: Int get() = video?.height ?: 0
    /** Resolution badge, falling back to the item name then a generic label. */
    val label: String
        get() = resolutionLabel(height, video?.width ?: 0).ifBlank { name ?: "Version" }
    /** Dynamic-range and edition tags. */
    val tags: List<String> get() = listOfNotNull(dynamicRange(video), edition(name))
}
