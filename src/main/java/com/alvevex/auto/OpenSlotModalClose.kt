/*
 * A dismiss callback that closes the slot modal by setting the open-slot state to null.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

internal class OpenSlotModalClose(
    private val openSlotModal: MutableState<GarravanSlot?>,
) : () -> Unit {
    override fun invoke() {
        closeSlotModal()
    }

    private fun closeSlotModal() {
        openSlotModal.value = null
    }
}
