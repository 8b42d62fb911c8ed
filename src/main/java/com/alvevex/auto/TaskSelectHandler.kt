/*
 * Task callback that stores the chosen task in openTaskModal, replacing any previous one.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

internal class TaskSelectHandler(private val openTaskModal: MutableState<GarravanTask?>) : (GarravanTask) -> Unit {
    override fun invoke(task: GarravanTask) { openTaskModal.value = task }
}
