/*
 * Key function that returns null for every item and ignores its input.
 */
package com.alvevex.auto

private object ItemsDefaultKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
