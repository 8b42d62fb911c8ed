package com.alvevex.auto

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragMoveHandler(private val dragPos: MutableState<Offset>) : (Offset) -> Unit {
    /**
     * Adds up each drag delta, so dragPos stays in root coordinates.
     */
    override fun invoke(offset: Offset) { dragPos.value = dragPos.value + offset }
}
