/*
 * A click callback that opens the app page for a slot and then closes the slot modal.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OpenSlotAction(
    private val ctx: Context,
    private val slot: GarravanSlot,
    private val openSlotModal: MutableState<GarravanSlot?>,
) : () -> Unit {
    override fun invoke() {
        openSlot()
    }

    private fun openSlot() {
        // A taskId of 42 opens "task/42". A null taskId opens "calendar2" instead.
        openGarravan(ctx, slot.taskId?.let { "task/$it" } ?: "calendar2")
        openSlotModal.value = null
    }
}
