/*
 * Describes one media stream's metadata, and derives commentary and image-subtitle flags from its
 * titles and codec.
 */
package mv.weplay.tv.net

data class StreamInfo(
    val index: Int,
    val type: String,
    val codec: String?,
    val language: String?,
    val displayLanguage: String?,
    val title: String?,
    val displayTitle: String?,
    val isDefault: Boolean,
    val isForced: Boolean,
    val channels: Int,
    val height: Int,
    val width: Int,
    val range: String?,
    val isExternal: Boolean = false,
    val isHearingImpaired: Boolean = false,
) {
    /**
     * Matches "commentary" in either title, ignoring case; a null title counts as empty.
     */
    val isCommentary: Boolean
        get() = "${title.orEmpty()} ${displayTitle.orEmpty()}".contains("commentary", ignoreCase = true)

    /**
     * Lowercases the codec before the set lookup, so codec case does not matter.
     */
    val isImageSubtitle: Boolean
        get() = codec?.lowercase() in IMAGE_SUB_CODECS
}
