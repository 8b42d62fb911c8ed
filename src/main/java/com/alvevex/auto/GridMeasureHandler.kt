/*
 * On each call, stores the grid's bounds in root coordinates and recomputes how many square cells
 * fit vertically.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

internal class GridMeasureHandler(private val gridBounds: MutableState<Rect>, private val rows: MutableIntState) : (LayoutCoordinates) -> Unit {
    override fun invoke(c: LayoutCoordinates) {
        gridBounds.value = c.boundsInRoot()
        // размер ячейки = ширина / 5; rows — сколько ячеек помещается по высоте
        val cw = c.size.width / 5
        // Uses integer division: 1000×1800 px gives cw 200 and 9 rows. Widths under 5 px give cw 0
        // and leave rows unchanged.
        if (cw > 0) rows.intValue = (c.size.height / cw).coerceAtLeast(1)
    }
}
