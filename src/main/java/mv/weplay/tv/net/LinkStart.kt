package mv.weplay.tv.net

/** Start of the device-linking flow: the code, its secret and its lifetime. */
data class LinkStart(
    val code: String,
    val secret: String,
    val expiresInSeconds: Long,
)
