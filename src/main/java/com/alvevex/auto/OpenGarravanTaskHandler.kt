package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableState

/** Opens a task in Garravan and closes the modal. */
internal class OpenGarravanTaskHandler(
    private val ctx: Context,
    private val task: GarravanTask,
    private val openTaskModal: MutableState<GarravanTask?>,
) : () -> Unit {
    override fun invoke() {
        // Task id 42 opens path "task/42"; the modal closes afterwards.
        openGarravan(ctx, "task/${task.id}")
        openTaskModal.value = null
    }
}
