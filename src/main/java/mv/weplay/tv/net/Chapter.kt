package mv.weplay.tv.net

/** A chapter marker: start position in ticks and its name. */
data class Chapter(val startTicks: Long, val name: String)
