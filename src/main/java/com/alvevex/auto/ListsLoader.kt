package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Fetches the lists index; when the fetch returns nothing or text that fails to parse, falls back
// to the cached copy.
internal class ListsLoader(
    private val ctx: Context,
    private val listsState: MutableState<List<GarravanList>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val fresh = GarravanClient.listsRaw()
        val lists = fresh?.let { runCatching { GarravanClient.parseLists(it) }.getOrNull() }
        if (fresh != null && lists != null) {
            // Only text that parses is cached, so the next failed fetch can fall back to it.
            GarravanCache.saveIndex(ctx, fresh)
            listsState.value = lists
        } else {
            // With no cached copy, the current lists stay unchanged. A cache that fails to parse
            // gives an empty list.
            GarravanCache.loadIndex(ctx)?.let { raw ->
                listsState.value = runCatching { GarravanClient.parseLists(raw) }.getOrElse { emptyList() }
            }
        }
    }
}
