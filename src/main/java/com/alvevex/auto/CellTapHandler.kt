/*
 * Long-press callback that stores its cell index in widgetPickerCell and ignores the press offset.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class CellTapHandler(private val cell: Int, private val widgetPickerCell: MutableState<Int?>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) { widgetPickerCell.value = cell }
}
