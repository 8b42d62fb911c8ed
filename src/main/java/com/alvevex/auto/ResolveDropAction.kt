/*
 * No-argument wrapper that forwards its captured drag, grid and UI state to resolveDrop, so the
 * drop logic can be passed as a plain callback.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * The state holders themselves are kept, not their values, so resolveDrop reads the values current
 * at the moment of the drop rather than at construction.
 */
internal class ResolveDropAction(private val layout: SnapshotStateMap<Int, CellItem>, private val dragItem: MutableState<CellItem?>, private val dragPos: MutableState<Offset>, private val dragFromCell: MutableState<Int?>, private val dragFromGroupCell: MutableState<Int?>, private val removeBounds: MutableState<Rect>, private val gridBounds: MutableState<Rect>, private val rows: MutableIntState, private val openGroupCell: MutableState<Int?>, private val drawerOpen: MutableState<Boolean>, private val ctx: Context) : () -> Unit {
    override fun invoke() {
        resolveDrop(layout, dragItem, dragPos, dragFromCell, dragFromGroupCell, removeBounds, gridBounds, rows, openGroupCell, drawerOpen, ctx)
    }
}
