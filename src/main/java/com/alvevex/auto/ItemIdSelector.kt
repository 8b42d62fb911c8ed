/*
 * Maps an item to its id, usable as a list key.
 */
package com.alvevex.auto

internal object ItemIdSelector : (GarravanItem) -> Any {
    override fun invoke(it: GarravanItem): Any = it.id
}
