/*
 * Turns an index into items into that list's key through key.
 */
package com.alvevex.auto

internal class ListsItemsKey(
    private val key: (GarravanList) -> Any,
    private val items: List<GarravanList>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
