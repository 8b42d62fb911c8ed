/*
 * Ignores its argument and returns null for every input.
 */
package com.alvevex.auto

internal object ListsItemsKeyNull : (Any) -> Nothing? {
    override fun invoke(list: Any): Nothing? = null
}
