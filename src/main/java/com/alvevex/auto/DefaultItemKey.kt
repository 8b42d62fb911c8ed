/*
 * Supplies a key function that ignores its input and returns null.
 */
package com.alvevex.auto

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(input: Any?) = null
}
