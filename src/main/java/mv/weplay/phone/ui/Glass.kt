package mv.weplay.phone.ui

import androidx.compose.ui.graphics.Color

// Translucent white layers and a near-opaque dark backdrop for the glass look.
object Glass {
    val fill = Color.White.copy(alpha = 0.10f)
    val fillStrong = Color.White.copy(alpha = 0.18f)
    /**
     * ARGB: alpha 0xF5 is 245/255, about 96% opaque.
     */
    val solid = Color(0xF5141416)
    val border = Color.White.copy(alpha = 0.22f)
    val borderSoft = Color.White.copy(alpha = 0.12f)
    val rim = Color.White.copy(alpha = 0.28f)
}
