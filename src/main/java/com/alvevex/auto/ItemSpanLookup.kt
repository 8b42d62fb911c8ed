/*
 * Resolves a grid index to its list item and passes it, with the span scope, to the item-based
 * span function.
 */
package com.alvevex.auto

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanLookup(
    private val span: ((LazyGridItemSpanScope, Any?) -> GridItemSpan),
    private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
