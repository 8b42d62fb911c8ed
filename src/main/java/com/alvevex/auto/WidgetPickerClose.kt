/*
 * A dismiss callback that closes the widget picker by clearing the selected cell to null.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

internal class WidgetPickerClose(
    private val widgetPickerCell: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        closeWidgetPicker()
    }

    private fun closeWidgetPicker() {
        widgetPickerCell.value = null
    }
}
