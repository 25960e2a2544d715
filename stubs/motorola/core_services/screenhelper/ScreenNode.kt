/*
 * Part of the stand-in of the device platform's screen helper: one view of the screen content it
 * reports, with its children.
 */
package motorola.core_services.screenhelper

import android.graphics.Rect

class ScreenNode(
    val text: String?,
    val boundsInScreen: Rect,
    val viewIdResourceName: String?,
    val className: String,
    val children: List<ScreenNode>,
)
