/*
 * Builds the Episodes icon once, on first access, on a 24-unit viewport at 24dp: a rounded box
 * above two horizontal lines, all drawn as round-capped 1.8-wide white strokes.
 */
package mv.weplay.phone.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

object WePlayIcons {
    val Episodes: ImageVector by lazy {
        ImageVector.Builder(
            name = "Episodes",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // One brush is shared by all three paths.
            val s = SolidColor(Color.White)

            // Rounded rectangle on top
            path(stroke = s, strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                moveTo(5f, 4f)
                lineTo(19f, 4f)
                // Each corner is a quarter arc of radius 2 that moves 2 units on both axes, so the
                // box spans x 3 to 21 and y 4 to 13, with straight edges from 5 to 19 across and 6
                // to 11 down.
                arcToRelative(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = true, dx1 = 2f, dy1 = 2f)
                lineTo(21f, 11f)
                arcToRelative(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = true, dx1 = -2f, dy1 = 2f)
                lineTo(5f, 13f)
                arcToRelative(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = true, dx1 = -2f, dy1 = -2f)
                lineTo(3f, 6f)
                arcToRelative(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = true, dx1 = 2f, dy1 = -2f)
                close()
            }

            // Full-width line
            path(stroke = s, strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                // Sits 4 units below the box's bottom edge and matches its full width, x 3 to 21.
                moveTo(3f, 17f)
                lineTo(21f, 17f)
            }

            // Shorter line below
            path(stroke = s, strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                // Shares the left edge but stops at x 15, two-thirds of the width above.
                moveTo(3f, 20.5f)
                lineTo(15f, 20.5f)
            }
        }.build()
    }
}
