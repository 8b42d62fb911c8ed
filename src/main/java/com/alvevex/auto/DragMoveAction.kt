/*
 * Forwards each drag offset unchanged to the wrapped drag callback.
 */
package com.alvevex.auto

import androidx.compose.ui.geometry.Offset

internal class DragMoveAction(private val onDrag: (Offset) -> Unit) : (Offset) -> Unit {
    override fun invoke(it: Offset) = onDrag(it)
}
