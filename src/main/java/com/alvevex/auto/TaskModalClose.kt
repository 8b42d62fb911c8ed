/*
 * A dismiss callback that closes the task modal by setting the open-task state back to null.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

internal class TaskModalClose(
    private val openTaskModal: MutableState<GarravanTask?>,
) : () -> Unit {
    override fun invoke() {
        closeTaskModal()
    }

    private fun closeTaskModal() {
        openTaskModal.value = null
    }
}
