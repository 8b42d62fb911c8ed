/*
 * Resizes a widget in place to a new width and height, keeping its anchor cell, then persists the
 * layout.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap

class LauncherRootWidgetMove(
    private val cell: Int, private val item: WidgetItem,
    private val layout: SnapshotStateMap<Int, CellItem>,
    private val rows: MutableIntState, private val ctx: Context
) : Function2<Int, Int, Unit> {
    override fun invoke(w: Int, h: Int) {
        // Neue Spanne muss in der Seite frei sein (ignoriert das eigene Widget).
        val alt = spanCells(rows, cell, item.w, item.h).toSet()
        val neu = spanCells(rows, cell, w, h).toSet()
        // Growing a 2×1 widget to 3×1 thus needs only the one extra cell to be free; a blocked
        // resize returns without saving anything.
        if (neu.any { it in occupiedCells(layout, rows) && it !in alt }) return
        layout[cell] = item.copy(w = w, h = h)
        persistLayout(ctx, layout)
    }
}
