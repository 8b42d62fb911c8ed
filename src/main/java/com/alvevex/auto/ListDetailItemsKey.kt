/*
 * Maps an index into items to that item's key through key.
 */
package com.alvevex.auto

internal class ListDetailItemsKey(
    private val key: (GarravanItem) -> Any,
    private val items: List<GarravanItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
