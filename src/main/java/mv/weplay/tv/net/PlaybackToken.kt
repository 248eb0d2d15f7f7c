package mv.weplay.tv.net

/** A playback token and the server it belongs to. */
data class PlaybackToken(val token: String, val serverUrl: String)
