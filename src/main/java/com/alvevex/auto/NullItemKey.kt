/*
 * Item function that returns null for every item, whatever it is.
 */
package com.alvevex.auto

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
