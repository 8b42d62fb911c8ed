/*
 * Styles the dragged item's graphics layer: enlarged by 8% on both axes, slightly transparent and
 * raised with a shadow.
 */
package com.alvevex.auto

import androidx.compose.ui.graphics.GraphicsLayerScope

object DragScale : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = 1.08f
        graphicsLayer.scaleY = 1.08f
        graphicsLayer.alpha = 0.9f
        graphicsLayer.shadowElevation = 12f
    }
}
