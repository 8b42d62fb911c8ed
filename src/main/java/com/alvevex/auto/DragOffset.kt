/*
 * Turns the shared drag position into an integer offset that places the dragged cell centered
 * under the pointer.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

class DragOffset(
    private val dragPos: MutableState<Offset>,
    private val gridBounds: MutableState<Rect>
) : (Density) -> IntOffset {
    // Centers the dragged cell under the pointer
    override fun invoke(density: Density) = IntOffset(
        (dragPos.value.x - cellWidth(gridBounds) / 2f).toInt(),
        (dragPos.value.y - cellWidth(gridBounds) / 2f).toInt()
    )
}
