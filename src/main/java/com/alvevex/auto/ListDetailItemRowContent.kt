/*
 * Builds one editable row for a list's item and handles its toggle and delete actions. Each action
 * first writes a changed copy of cur into itemsState, so the UI updates at once, then launches the
 * server call on scope.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ListDetailItemRowContent(
    private val items: List<GarravanItem>,
    private val skin: Skin,
    private val cur: List<GarravanItem>,
    private val scope: CoroutineScope,
    private val itemsState: MutableState<List<GarravanItem>>,
    private val list: GarravanList,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        idx: Int,
    ) {
        // Throws if idx is outside items.
        val item = items[idx]
        // Toggle flips done on every element of cur whose id matches. With ids 1, 2, 3 and item 2,
        // only item 2 changes.
        ListItemRow(
            item = item,
            skin = skin,
            editable = true,
            onToggle = {
                val toggled = cur.map { if (it.id == item.id) it.copy(done = !it.done) else it }
                itemsState.value = toggled
                scope.launch(block = ItemToggleAndReload(list, item, ctx, itemsState))
            },
            onDelete = {
                val without = cur.filterNot { it.id == item.id }
                itemsState.value = without
                scope.launch {
                    // withContext suspends until the delete returns, so the reload always runs
                    // after it.
                    withContext(Dispatchers.IO) {
                        GarravanClient.deleteItem(list.id, item.id)
                    }
                    reloadListDetail(list, ctx, itemsState)
                }
            },
        )
    }
}
