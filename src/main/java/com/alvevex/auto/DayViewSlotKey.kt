/*
 * Adapts a per-slot key function to an index lookup into items, and the index must be within
 * range.
 */
package com.alvevex.auto

private class DayViewSlotKey(
    private val key: (GarravanSlot) -> Any?,
    private val items: List<GarravanSlot>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = key(items[index])
}
