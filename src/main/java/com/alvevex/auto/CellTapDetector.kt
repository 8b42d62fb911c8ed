/*
 * Pointer-input block for one cell: a long press records the cell in widgetPickerCell through
 * CellTapHandler.
 */
package com.alvevex.auto

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CellTapDetector(private val cell: Int, private val widgetPickerCell: MutableState<Int?>) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Only onLongPress is supplied, so plain taps have no handler here.
        scope.detectTapGestures(onLongPress = CellTapHandler(cell, widgetPickerCell))
    }
}
