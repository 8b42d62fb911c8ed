/*
 * Starts a drag on a cell by recording the item, its source cell and the pointer position.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Начало перетаскивания со стола. origin — позиция ячейки-источника.
internal class CellDragStart(private val item: CellItem, private val cell: Int, private val dragItem: MutableState<CellItem?>, private val dragFromCell: MutableState<Int?>, private val dragFromGroupCell: MutableState<Int?>, private val origin: MutableState<Offset>, private val dragPos: MutableState<Offset>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        dragItem.value = item
        dragFromCell.value = cell
        // Clears any group source so the drop is treated as coming from a cell.
        dragFromGroupCell.value = null
        // The offset is added to origin: origin (100, 300) plus offset (20, 10) gives (120, 310).
        dragPos.value = origin.value + offset
    }
}
