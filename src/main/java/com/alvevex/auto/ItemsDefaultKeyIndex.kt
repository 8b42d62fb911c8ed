/*
 * Turns an index into a key by applying the key function to the item at that index.
 */
package com.alvevex.auto

private class ItemsDefaultKeyIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
