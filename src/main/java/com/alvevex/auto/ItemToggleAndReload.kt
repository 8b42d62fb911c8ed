/*
 * Asks the client to flip an item's done flag on the IO dispatcher. It reloads the list's items
 * into shared state only when that call returns false.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ItemToggleAndReload(
    private val list: GarravanList,
    private val item: GarravanItem,
    private val ctx: Context,
    private val items: MutableState<List<GarravanItem>>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * This lets the object be passed where a suspend block taking a CoroutineScope is expected.
     * The scope argument is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) = toggleAndReload()

    suspend fun toggleAndReload() {
        // Sends the opposite of the current flag: an item with done=false requests true.
        val ok = withContext(Dispatchers.IO) { GarravanClient.toggleItem(list.id, item.id, !item.done) }
        // Reload only when the toggle failed
        if (!ok) reloadListDetail(list, ctx, items)
    }
}
