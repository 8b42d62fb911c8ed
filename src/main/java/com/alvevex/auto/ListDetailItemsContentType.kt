/*
 * Maps an index into items to that item's content type through contentType.
 */
package com.alvevex.auto

internal class ListDetailItemsContentType(
    private val contentType: (GarravanItem) -> Any?,
    private val items: List<GarravanItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
