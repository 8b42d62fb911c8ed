/*
 * Marks one task complete through the client off the main thread, then updates the Compose state
 * holders that the panel and the modal read.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Completes a task in Garravan, removes it from the panel, and closes the modal. */
internal class CompleteTaskHandler(
    private val task: GarravanTask,
    private val tasks: MutableState<List<GarravanTask>>,
    private val openTaskModal: MutableState<GarravanTask?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val done = withContext(Dispatchers.IO) { GarravanClient.completeTask(task.id) }
        // On failure the task stays in the list, but the modal below still closes either way.
        if (done) {
            tasks.value = tasks.value.filter { it.id != task.id }
        }
        openTaskModal.value = null
    }
}
