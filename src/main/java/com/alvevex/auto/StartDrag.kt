/*
 * Begins dragging an app with no source cell, wrapping the entry's key as the dragged item and
 * placing it at the given offset.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class StartDrag(
    private val dragItem: MutableState<CellItem?>,
    private val dragFromCell: MutableState<Int?>,
    private val dragFromGroupCell: MutableState<Int?>,
    private val dragPos: MutableState<Offset>
) : (AppEntry, Offset) -> Unit {
    override fun invoke(entry: AppEntry, o: Offset) {
        // Clearing both source cells marks the drag as coming from neither a grid cell nor a group
        // cell.
        dragItem.value = AppItem(entry.key); dragFromCell.value = null; dragFromGroupCell.value = null; dragPos.value = o
    }
}
