/*
 * Wraps a drag-move callback and forwards each offset to it unchanged.
 */
package com.alvevex.auto

import androidx.compose.ui.geometry.Offset

private class DragMoveHandler(private val onDrag: (Offset) -> Unit) : (Offset) -> Unit {
    override fun invoke(offset: Offset) { onDrag(offset) }
}
