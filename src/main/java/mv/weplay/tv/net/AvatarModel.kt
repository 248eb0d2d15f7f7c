package mv.weplay.tv.net

/**
 * What to load for a person's avatar: either a [Url.url] or raw image [Bytes.bytes].
 */
sealed interface AvatarModel {
    data class Url(val url: String) : AvatarModel

    /**
     * Data-class equality compares this array by reference, not by its contents.
     */
    data class Bytes(val bytes: ByteArray) : AvatarModel
}
