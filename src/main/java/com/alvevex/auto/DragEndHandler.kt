/*
 * Wraps a no-argument drag-end callback so it can be passed as a function object.
 */
package com.alvevex.auto

private class DragEndHandler(private val onDragEnd: () -> Unit) : () -> Unit {
    override fun invoke() { onDragEnd() }
}
