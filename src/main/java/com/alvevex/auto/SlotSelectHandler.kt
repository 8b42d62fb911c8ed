/*
 * Selecting a slot stores it in openSlotModal, replacing any slot already there.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

internal class SlotSelectHandler(private val openSlotModal: MutableState<GarravanSlot?>) : (GarravanSlot) -> Unit {
    override fun invoke(slot: GarravanSlot) { openSlotModal.value = slot }
}
