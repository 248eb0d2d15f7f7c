package mv.weplay.tv.net

/** Image URLs for a title. */
data class FallbackArt(val poster: String?, val backdrop: String?, val logo: String?, val still: String?)
