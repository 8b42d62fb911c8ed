/*
 * Constant function that ignores its argument and always returns null.
 */
package com.alvevex.auto

internal object NullItemFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
