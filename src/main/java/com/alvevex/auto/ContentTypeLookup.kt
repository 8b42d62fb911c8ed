/*
 * Maps a list index to its item, then to that item's content type.
 */
package com.alvevex.auto

internal class ContentTypeLookup(
    private val contentType: ((Any?) -> Any?),
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
