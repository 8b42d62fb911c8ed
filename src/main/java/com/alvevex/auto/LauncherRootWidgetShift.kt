/*
 * Moves a widget by a column and row delta on a five-column grid, clamping inside the grid; if the
 * new span is free, the entry moves, is persisted and the widget menu points at it.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

class LauncherRootWidgetShift(
    private val cell: Int, private val item: WidgetItem,
    private val layout: SnapshotStateMap<Int, CellItem>,
    private val rows: MutableIntState, private val ctx: Context,
    private val widgetMenuCell: MutableState<Int?>
) : Function2<Int, Int, Unit> {
    override fun invoke(dx: Int, dy: Int) {
        // Raster mit 5 Spalten.
        val col = (cell % 5 + dx).coerceIn(0, 4)
        // Keeping the upper bound at least 0 when there are no rows gives coerceIn a valid range.
        val row = (cell / 5 + dy)
            .coerceIn(0, (rowCount(rows) - 1).coerceAtLeast(0))
        // Cell 7 shifted by dx 4 clamps to column 4, giving cell 9.
        val neu = row * 5 + col
        // Breite auf das Raster begrenzen.
        val nitem = item.copy(w = item.w.coerceAtMost(5 - col))
        val alt = spanCells(rows, cell, item.w, item.h).toSet()
        val neuZellen = spanCells(rows, neu, nitem.w, nitem.h).toSet()
        if (neu == cell || neuZellen.any { it in occupiedCells(layout, rows) && it !in alt }) return
        layout.remove(cell)
        layout[neu] = nitem
        persistLayout(ctx, layout)
        setWidgetMenuCell(widgetMenuCell, neu)
    }
}
