package com.alvevex.auto

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Applies the animated press alpha to the graphics layer of a tappable surface. */
internal class LcarsPressGraphicsLayer(
    val alphaState: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        // Reading the state inside the layer block redraws the layer without recomposing.
        scope.alpha = alphaState.value
    }
}
