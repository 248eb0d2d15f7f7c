/*
 * Describes one subtitle track; burnIn, isDefault and codec have defaults.
 */
package mv.weplay.tv.net

data class SubtitleTrackInfo(
    val index: Int,
    val label: String,
    val language: String?,
    val forced: Boolean,
    val burnIn: Boolean = false,
    val isDefault: Boolean = false,
    val codec: String? = null,
)
