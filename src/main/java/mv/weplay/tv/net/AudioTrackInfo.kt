package mv.weplay.tv.net

/** One audio track the server knows about. [index] is the server's audio
 *  stream index. */
data class AudioTrackInfo(
    val index: Int,
    /** Display label. */
    val label: String,
    /** Language tag, or null when untagged. */
    val language: String?,
    val isDefault: Boolean,
)
