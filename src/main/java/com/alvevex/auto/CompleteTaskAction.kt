/*
 * A click callback that starts a CompleteTaskHandler coroutine in the given scope, passing it the
 * task, the shared task list and the task-modal state.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CompleteTaskAction(
    private val scope: CoroutineScope,
    private val task: GarravanTask,
    private val tasks: MutableState<List<GarravanTask>>,
    private val openTaskModal: MutableState<GarravanTask?>,
) : () -> Unit {
    override fun invoke() {
        completeTask()
    }

    private fun completeTask() {
        // launch returns without waiting, so the handler's work may finish after this click
        // returns.
        scope.launch(block = CompleteTaskHandler(task, tasks, openTaskModal))
    }
}
