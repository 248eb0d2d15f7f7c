package mv.weplay.tv.net

/** One page of a browse listing, with the total count. */
data class BrowsePage(val items: List<Item>, val total: Int)
