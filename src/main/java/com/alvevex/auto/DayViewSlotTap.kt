/*
 * Turns a slot and its two handlers into a no-argument tap callback that a slot card can store.
 */
package com.alvevex.auto

internal class DayViewSlotTap(
    private val slot: GarravanSlot,
    private val onTaskSlot: (GarravanSlot) -> Unit,
    private val onSlot: (GarravanSlot) -> Unit,
) : () -> Unit {
    // Slots bound to a task go to the task handler, free slots to the slot handler.
    override operator fun invoke() {
        (if (slot.taskId != null) onTaskSlot else onSlot)(slot)
    }
}
