/*
 * Selects a task's id, for use as a stable list key.
 */
package com.alvevex.auto

internal object GarravanTaskIdSelector : (GarravanTask) -> Any {
    override operator fun invoke(t: GarravanTask) = t.id
}
