/*
 * Zeroes the shared drag total and ignores the given offset, so counting restarts from zero.
 */
package com.alvevex.auto

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

internal class DragReset(private val acc: Ref.FloatRef) : (Offset) -> Unit {
    override fun invoke(offset: Offset) { acc.element = 0f }
}
