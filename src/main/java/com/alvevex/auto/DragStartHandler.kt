/*
 * Starts a drag for one fixed app entry at the stored origin plus the touch offset, so (10,20) and
 * (3,4) give (13,24).
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class DragStartHandler(
    private val onDragStart: (AppEntry, Offset) -> Unit,
    private val entry: AppEntry,
    private val originState: MutableState<Offset>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) { onDragStart(entry, originState.value + offset) }
}
