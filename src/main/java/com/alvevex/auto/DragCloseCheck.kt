/*
 * Compares the drag total in the shared holder against a pixel threshold converted with the
 * pointer scope's density, then calls the close callback.
 */
package com.alvevex.auto

import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref

internal class DragCloseCheck(
    private val acc: Ref.FloatRef,
    private val scope: PointerInputScope,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Close once the accumulated drag exceeds 40dp
        if (acc.element > with(scope) { 40.dp.toPx() }) onClose()
    }
}
