/*
 * Binds one task to onTask, giving a no-argument click callback.
 */
package com.alvevex.auto

private class GarravanTaskClick(
    private val onTask: (GarravanTask) -> Unit,
    private val task: GarravanTask,
) : () -> Unit {
    override operator fun invoke() {
        onTask(task)
    }
}
