/*
 * Returns null for any input, so it can serve as a key or content-type function that supplies
 * nothing.
 */
package com.alvevex.auto

internal object DayViewSlotNullKey : (Any) -> Nothing? {
    override operator fun invoke(it: Any) = null
}
