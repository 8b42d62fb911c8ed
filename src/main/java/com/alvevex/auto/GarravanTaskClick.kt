/*
 * Binds one task to onTask, giving a no-argument click callback.
 */
package com.alvevex.auto

internal class GarravanTaskClick(
    private val onTask: (GarravanTask) -> Unit,
    private val task: GarravanTask,
) : () -> Unit {
    override operator fun invoke() {
        onTask(task)
    }
}
