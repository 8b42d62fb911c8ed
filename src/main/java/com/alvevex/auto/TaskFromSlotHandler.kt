/*
 * Builds a GarravanTask from a chosen slot and stores it in openTaskModal.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

internal class TaskFromSlotHandler(private val openTaskModal: MutableState<GarravanTask?>) : (GarravanSlot) -> Unit {
    override fun invoke(s: GarravanSlot) {
        // A missing taskId becomes 0 and a missing calendar an empty string; start 9 and end 10
        // give "9–10".
        openTaskModal.value = GarravanTask(s.taskId ?: 0, s.title, null, "${s.start}–${s.end}", s.priority, s.isPast, s.calendar ?: "")
    }
}
