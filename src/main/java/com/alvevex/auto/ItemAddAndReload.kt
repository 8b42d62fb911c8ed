/*
 * Adds an item with the trimmed text to a list on the IO dispatcher, then reloads that list's
 * items into the shared state.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ItemAddAndReload(
    private val list: GarravanList,
    private val text: String,
    private val ctx: Context,
    private val items: MutableState<List<GarravanItem>>,
) {
    suspend fun addAndReload() {
        withContext(Dispatchers.IO) { GarravanClient.addItem(list.id, text.trim()) }
        // This starts only after the add request has returned, because withContext suspends until
        // its block completes.
        reloadListDetail(list, ctx, items)
    }
}
