/*
 * Holds a dock entry's label, icon and badge count, which defaults to zero.
 */
package mv.weplay.phone.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class DockItem(val label: String, val icon: ImageVector, val badge: Int = 0)
