/*
 * Pairs one cue's text with its startMs and endMs bounds.
 */
package mv.weplay.tv.net

data class SubCue(val startMs: Long, val endMs: Long, val text: String)
