package com.alvevex.auto

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Turns a per-item key into an index lookup; index must be within items.
     */
    override fun invoke(index: Int) = key(items[index])
}
