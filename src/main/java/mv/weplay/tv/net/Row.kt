/*
 * Holds one keyed, titled row of items as an immutable value.
 */
package mv.weplay.tv.net

data class Row(val key: String, val title: String, val items: List<Item>)
