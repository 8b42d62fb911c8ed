/*
 * Looks up the list at index in items and returns its content type.
 */
package com.alvevex.auto

internal class ListsItemsContentType(
    private val contentType: (GarravanList) -> Any?,
    private val items: List<GarravanList>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
