/*
 * Builds the item content for a lazy list of slots. Each index looks up its slot and draws a
 * SlotCard for it. The card's tap is sent through DayViewSlotTap, which chooses the task or slot
 * handler depending on whether the slot has a taskId.
 */
package com.alvevex.auto

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DayViewSlotItem(
    private val items: List<GarravanSlot>,
    private val skin: Skin,
    private val onTaskSlot: (GarravanSlot) -> Unit,
    private val onSlot: (GarravanSlot) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val slot = items[index]
        SlotCard(slot, skin, DayViewSlotTap(slot, onTaskSlot, onSlot))
    }
}
