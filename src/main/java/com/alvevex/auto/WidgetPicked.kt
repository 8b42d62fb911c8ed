/*
 * A callback that runs when a widget provider is chosen for a grid cell. It closes the widget
 * picker first. It then passes the cell and provider info to addWidget, along with the widget
 * host, the layout map, the pending-widget state and the bind and configure launchers.
 */
package com.alvevex.auto

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class WidgetPicked(
    private val cell: Int,
    private val widgetPickerCell: MutableState<Int?>,
    private val widgetHost: AppWidgetHost,
    private val ctx: Context,
    private val layout: SnapshotStateMap<Int, CellItem>,
    private val pendingWidget: MutableState<Triple<Int, Int, AppWidgetProviderInfo>?>,
    private val configureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val bindLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : (AppWidgetProviderInfo) -> Unit {
    override fun invoke(info: AppWidgetProviderInfo) {
        // The picker is closed before addWidget runs, whatever addWidget then does.
        widgetPickerCell.value = null
        addWidget(
            widgetHost,
            ctx,
            layout,
            pendingWidget,
            configureLauncher,
            bindLauncher,
            cell,
            info,
        )
    }
}
