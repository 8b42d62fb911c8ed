/*
 * Ignores its argument and returns null for any input.
 */
package com.alvevex.auto

internal object ListDetailItemsKeyNull : (Any) -> Nothing? {
    override fun invoke(none: Any): Nothing? = null
}
