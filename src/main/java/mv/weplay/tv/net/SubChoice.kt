/*
 * Subtitle selection as one of three cases: Off, a Track by index, or Saved.
 */
package mv.weplay.tv.net

sealed interface SubChoice {
    data object Off : SubChoice
    data class Track(val index: Int) : SubChoice
    data object Saved : SubChoice
}
