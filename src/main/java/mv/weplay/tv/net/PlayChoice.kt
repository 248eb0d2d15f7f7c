package mv.weplay.tv.net

/** A playback choice for one item. */
data class PlayChoice(
    val itemId: String,
    val mediaSourceId: String? = null,
    val audioIndex: Int? = null,
    val subtitle: SubChoice? = null,
)
