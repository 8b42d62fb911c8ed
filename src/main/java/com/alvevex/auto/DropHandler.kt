/*
 * Adapts the drag-end callback into a no-argument function that forwards its captured state
 * holders to resolveDrop, which reads and updates them to settle the drop.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** Resolves a home-cell drag release into the dropped layout state. */
internal class DropHandler(
    private val layout: SnapshotStateMap<Int, CellItem>,
    private val dragItem: MutableState<CellItem?>,
    private val dragPos: MutableState<Offset>,
    private val dragFromCell: MutableState<Int?>,
    private val dragFromGroupCell: MutableState<Int?>,
    private val removeBounds: MutableState<Rect>,
    private val gridBounds: MutableState<Rect>,
    private val rows: MutableIntState,
    private val openGroupCell: MutableState<Int?>,
    private val drawerOpen: MutableState<Boolean>,
    private val ctx: Context,
) : () -> Unit {
    /**
     * The holders themselves are passed rather than their values. So resolveDrop sees whatever the
     * drag start and move handlers wrote last, even though this object was built before the drag
     * began.
     */
    override fun invoke() {
        resolveDrop(layout, dragItem, dragPos, dragFromCell, dragFromGroupCell,
            removeBounds, gridBounds, rows, openGroupCell, drawerOpen, ctx)
    }
}
