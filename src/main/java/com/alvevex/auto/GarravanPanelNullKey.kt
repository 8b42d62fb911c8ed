/*
 * Returns null for any input, standing in for an absent key or content-type function.
 */
package com.alvevex.auto

internal object GarravanPanelNullKey : (Any) -> Nothing? {
    override operator fun invoke(it: Any) = null
}
