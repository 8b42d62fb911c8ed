/*
 * Returns the list's id as its key, for any GarravanList given.
 */
package com.alvevex.auto

internal object ListIdSelector : (GarravanList) -> Any {
    override fun invoke(list: GarravanList): Any = list.id
}
