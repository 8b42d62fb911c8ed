/*
 * A dismiss callback that closes the dock picker by clearing its slot to null.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

internal class PickerSlotClose(
    private val pickerSlot: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        closePicker()
    }

    private fun closePicker() {
        pickerSlot.value = null
    }
}
