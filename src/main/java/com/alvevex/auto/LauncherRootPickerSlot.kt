/*
 * Stores the given slot index as the picker slot, replacing any earlier one.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

class LauncherRootPickerSlot(
    private val pickerSlot: MutableState<Int?>
) : Function1<Int, Unit> {
    override fun invoke(slot: Int) { setPickerSlot(pickerSlot, slot) }
}
