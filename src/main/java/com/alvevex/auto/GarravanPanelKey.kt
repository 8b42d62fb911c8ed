/*
 * Adapts a per-task key function to an index lookup into items, and the index must be within
 * range.
 */
package com.alvevex.auto

internal class GarravanPanelKey(
    private val key: (GarravanTask) -> Any,
    private val items: List<GarravanTask>,
) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
