/*
 * Turns an item-to-key function into an index-based one by reading the item at that index.
 */
package com.alvevex.auto

internal class ItemKeyLookup(
    private val key: ((Any?) -> Any),
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
