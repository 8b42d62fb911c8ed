/*
 * Fills tasks from GarravanCache only while the list is still empty, so cached data never replaces
 * tasks already present.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadCachedTasks(ctx: Context, tasks: MutableState<List<GarravanTask>>) {
    val cached = GarravanCache.loadTasks(ctx) ?: return
    // A parse failure is swallowed and handled like a missing cache.
    val parsed = runCatching { GarravanClient.parseTasks(cached) }.getOrNull() ?: return
    if (tasks.value.isEmpty()) { tasks.value = parsed }
}
