/*
 * Audio and subtitle preferences; every field defaults to null or false.
 */
package mv.weplay.tv.net

data class TrackPref(
    val audioLang: String? = null,
    val subMode: String? = null,
    val subLang: String? = null,
    val subForced: Boolean = false,
    val versionHint: String? = null,
)
