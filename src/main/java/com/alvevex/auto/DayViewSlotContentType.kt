/*
 * Adapts a per-slot content-type function to an index lookup into items, and the index must be
 * within range.
 */
package com.alvevex.auto

internal class DayViewSlotContentType(
    private val contentType: (GarravanSlot) -> Any?,
    private val items: List<GarravanSlot>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
