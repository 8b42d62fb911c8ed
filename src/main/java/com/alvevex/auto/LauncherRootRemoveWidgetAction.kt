/*
 * Removes the widget at a fixed cell from the layout using the widget host and context, then
 * closes the widget menu.
 */
package com.alvevex.auto

import android.appwidget.AppWidgetHost
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

class LauncherRootRemoveWidgetAction(
    private val cell: Int, private val layout: SnapshotStateMap<Int, CellItem>,
    private val widgetHost: AppWidgetHost, private val ctx: Context,
    private val widgetMenuCell: MutableState<Int?>
) : Function0<Unit> {
    /**
     * The menu is cleared only after removeWidget returns, so a throwing removal leaves it open.
     */
    override fun invoke() { removeWidget(layout, widgetHost, ctx, cell); setWidgetMenuCell(widgetMenuCell, null) }
}
