/*
 * Bundles a subtitle's source, confidence label and cue count into one value.
 */
package mv.weplay.tv.net

data class SavedSubtitle(val source: String, val confidence: String, val cues: Int)
