/*
 * Adapts a per-task content-type function to an index lookup into items, and the index must be
 * within range.
 */
package com.alvevex.auto

internal class GarravanPanelContentType(
    private val contentType: (GarravanTask) -> Any?,
    private val items: List<GarravanTask>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
