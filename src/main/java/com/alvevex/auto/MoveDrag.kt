/*
 * Adds each drag delta to the shared drag position; e.g. (10, 5) plus (3, -2) gives (13, 3).
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class MoveDrag(private val dragPos: MutableState<Offset>) : (Offset) -> Unit {
    override fun invoke(d: Offset) {
        dragPos.value = dragPos.value + d
    }
}
