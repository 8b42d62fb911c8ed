/*
 * Begins dragging one app pulled out of a group by writing the shared drag state that the drop
 * handling reads on release.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Starts dragging the long-pressed app out of the group at `cell`. */
internal class StartAppDragHandler(
    private val cell: Int,
    private val dragItem: MutableState<CellItem?>,
    private val dragFromCell: MutableState<Int?>,
    private val dragFromGroupCell: MutableState<Int?>,
    private val dragPos: MutableState<Offset>,
) : (AppEntry, Offset) -> Unit {
    override fun invoke(app: AppEntry, pos: Offset) {
        dragItem.value = AppItem(app.key)
        // A null home cell together with a set group cell marks this drag as coming from inside
        // that group.
        dragFromCell.value = null
        dragFromGroupCell.value = cell
        dragPos.value = pos
    }
}
