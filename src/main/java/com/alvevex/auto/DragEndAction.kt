/*
 * Wraps a drag-end callback as a function object that forwards the call unchanged.
 */
package com.alvevex.auto

internal class DragEndAction(private val onDragEnd: () -> Unit) : () -> Unit {
    override fun invoke() = onDragEnd()
}
