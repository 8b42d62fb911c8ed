package com.alvevex.auto

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Moves the drag overlay by the reported delta. */
private class DragMoveHandler(
    private val dragPos: MutableState<Offset>,
) : (Offset) -> Unit {
    override fun invoke(d: Offset) {
        // Deltas add up: (100,200) plus (5,-3) gives (105,197).
        dragPos.value = dragPos.value + d
    }
}
