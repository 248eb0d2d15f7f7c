package mv.weplay.tv.net

/** The saved subtitle, if any, plus the online options to choose from. */
data class OnlineSubtitleList(
    val saved: SavedSubtitle?,
    val options: List<OnlineSubtitleOption>,
)
