/*
 * Forwards to refreshTasks unchanged, passing the context, tasks list and offline flag through as
 * given.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.refreshTasksOnEvent(ctx: Context, tasks: MutableState<List<GarravanTask>>, tasksOffline: MutableState<Boolean>) { refreshTasks(ctx, tasks, tasksOffline) }
