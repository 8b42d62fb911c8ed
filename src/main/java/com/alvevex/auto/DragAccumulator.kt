/*
 * Adds each drag delta to a shared float holder, so a later check can read the running total for
 * the gesture.
 */
package com.alvevex.auto

import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

internal class DragAccumulator(private val acc: Ref.FloatRef) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        acc.element += dragAmount
    }
}
