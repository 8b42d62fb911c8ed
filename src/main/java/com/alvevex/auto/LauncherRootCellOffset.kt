/*
 * Turns a grid cell's column and row into a pixel offset by multiplying them with the cell width
 * and height derived from the grid bounds and row count.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

// Zelle -> Pixel-Offset
class LauncherRootCellOffset(
    private val col0: Int, private val row0: Int,
    private val gridBounds: MutableState<Rect>, private val rows: MutableIntState
) : Function1<Density, IntOffset> {
    /**
     * With cells 100 wide and 150 high, column 2 and row 1 give IntOffset(200, 150), and toInt
     * drops any fraction.
     */
    override fun invoke(d: Density): IntOffset = IntOffset(
        (col0 * cellWidth(gridBounds)).toInt(),
        (row0 * cellHeight(gridBounds, rows)).toInt())
}
