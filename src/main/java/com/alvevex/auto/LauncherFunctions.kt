package com.alvevex.auto

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.garravan.app.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── State the root owns ──

internal fun persistLayout(ctx: Context, layout: Map<Int, CellItem>) = HomeLayoutStore.save(ctx, layout)
internal fun persistDrawer(ctx: Context, folders: List<DrawerFolder>) = DrawerStore.save(ctx, folders)

internal fun setWidgetMenuCell(state: MutableState<Int?>, cell: Int?) { state.value = cell }
internal fun setDrawerSearchShown(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }
internal fun setDrawerOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
internal fun setOpenDrawerFolder(state: MutableState<Int?>, idx: Int?) { state.value = idx }
internal fun setPickerSlot(state: MutableState<Int?>, slot: Int?) { state.value = slot }

internal const val DARK_THEME_KEY = "dark_theme"

internal fun toggleTheme(prefs: SharedPreferences, dark: MutableState<Boolean>) {
    dark.value = !dark.value
    prefs.edit().putBoolean(DARK_THEME_KEY, dark.value).apply()
}

/** Opens a path of the web app in MainActivity; MainActivity loads only paths that start with "/". */
internal fun openGarravan(ctx: Context, path: String) {
    ctx.startActivity(
        Intent(ctx, MainActivity::class.java).putExtra("open_path", "/$path").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

// ── Server data, with the cache when the server can't be reached ──

internal suspend fun CoroutineScope.refreshTasks(ctx: Context, tasks: MutableState<List<GarravanTask>>, tasksOffline: MutableState<Boolean>) {
    val raw = withContext(Dispatchers.IO) { GarravanClient.tasksRaw() }
    val fresh = raw?.let { runCatching { GarravanClient.parseTasks(it) }.getOrNull() }
    if (fresh != null) {
        GarravanCache.saveTasks(ctx, raw)
        tasks.value = fresh
        tasksOffline.value = false
    } else {
        tasksOffline.value = true
        loadCachedTasks(ctx, tasks)
    }
}

internal suspend fun reloadListDetail(list: GarravanList, ctx: Context, items: MutableState<List<GarravanItem>>) {
    val raw = withContext(Dispatchers.IO) { GarravanClient.listItemsRaw(list.id) }
    val fresh = raw?.let { runCatching { GarravanClient.parseItems(it) }.getOrNull() }
    if (fresh != null) {
        GarravanCache.saveItems(ctx, list.id, raw)
        items.value = fresh
    } else {
        GarravanCache.loadItems(ctx, list.id)?.let { runCatching { GarravanClient.parseItems(it) }.getOrNull() }?.let { items.value = it }
    }
}

// ── Home grid: 5 columns, rows as many as fit ──

internal fun rowCount(rows: MutableIntState): Int = rows.intValue

internal fun cellWidth(gridBounds: MutableState<Rect>): Float = gridBounds.value.width / 5f

internal fun cellHeight(gridBounds: MutableState<Rect>, rows: MutableIntState): Float =
    gridBounds.value.height / rowCount(rows).coerceAtLeast(1)

/** The cells a w × h span at cell covers, cut at the grid's right and bottom edges. */
internal fun spanCells(rows: MutableIntState, cell: Int, w: Int, h: Int): List<Int> {
    val x = cell % 5
    val y = cell / 5
    return (y until minOf(y + h, rowCount(rows))).flatMap { r -> (x until minOf(x + w, 5)).map { c -> r * 5 + c } }
}

/** Every cell an item holds, a widget's whole span included. */
internal fun occupiedCells(layout: Map<Int, CellItem>, rows: MutableIntState): Set<Int> =
    layout.flatMap { (cell, item) -> if (item is WidgetItem) spanCells(rows, cell, item.w, item.h) + cell else listOf(cell) }.toSet()

private fun cellAt(pos: Offset, gridBounds: MutableState<Rect>, rows: MutableIntState): Int? {
    val b = gridBounds.value
    if (!b.contains(pos) || cellWidth(gridBounds) <= 0f) return null
    val col = ((pos.x - b.left) / cellWidth(gridBounds)).toInt().coerceIn(0, 4)
    val row = ((pos.y - b.top) / cellHeight(gridBounds, rows)).toInt()
    return if (row < rowCount(rows)) row * 5 + col else null
}

/**
 * Ends a drag. On the remove target the item is removed (from its cell or its group). Else the
 * cell under the pointer takes it: an empty cell gets the item, an app on an app makes a group, an
 * app on a group joins it; an app that came out of a group leaves the group. Then the drag state is
 * cleared, the drawer and the group popover close and the layout is saved.
 */
internal fun resolveDrop(
    layout: SnapshotStateMap<Int, CellItem>,
    dragItem: MutableState<CellItem?>,
    dragPos: MutableState<Offset>,
    dragFromCell: MutableState<Int?>,
    dragFromGroupCell: MutableState<Int?>,
    removeBounds: MutableState<Rect>,
    gridBounds: MutableState<Rect>,
    rows: MutableIntState,
    openGroupCell: MutableState<Int?>,
    drawerOpen: MutableState<Boolean>,
    ctx: Context,
) {
    val item = dragItem.value
    val from = dragFromCell.value
    val fromGroup = dragFromGroupCell.value
    // Takes the dragged item away from where it came from; a drag from the drawer leaves nothing.
    fun leave() {
        if (from != null) layout.remove(from)
        val gc = fromGroup ?: return
        val g = layout[gc] as? GroupItem ?: return
        if (item !is AppItem) return
        val keys = g.keys.filter { it != item.key }.toMutableList()
        if (keys.isEmpty()) layout.remove(gc) else layout[gc] = GroupItem(g.name, keys)
    }
    val target = cellAt(dragPos.value, gridBounds, rows)
    when {
        item == null -> Unit
        removeBounds.value.contains(dragPos.value) -> leave()
        target == null || target == from || target == fromGroup -> Unit
        else -> when (val there = layout[target]) {
            null -> if (target !in occupiedCells(layout, rows)) { leave(); layout[target] = item }
            is AppItem -> if (item is AppItem && item.key != there.key) {
                leave(); layout[target] = GroupItem("Folder", mutableListOf(there.key, item.key))
            }
            is GroupItem -> if (item is AppItem && item.key !in there.keys) {
                leave(); layout[target] = GroupItem(there.name, (there.keys + item.key).toMutableList())
            }
            else -> Unit
        }
    }
    dragItem.value = null
    dragFromCell.value = null
    dragFromGroupCell.value = null
    openGroupCell.value = null
    drawerOpen.value = false
    persistLayout(ctx, layout)
}

// ── Home widgets ──

/**
 * Binds a newly allocated widget id for the picked provider at cell: silently when allowed, else
 * through the system's consent screen (bindLauncher). Then the widget is configured or placed.
 */
internal fun addWidget(
    widgetHost: AppWidgetHost,
    ctx: Context,
    layout: SnapshotStateMap<Int, CellItem>,
    pendingWidget: MutableState<Triple<Int, Int, AppWidgetProviderInfo>?>,
    configureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    bindLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    cell: Int,
    info: AppWidgetProviderInfo,
) {
    val id = widgetHost.allocateAppWidgetId()
    pendingWidget.value = Triple(cell, id, info)
    if (LauncherWidgets.bindIfAllowed(ctx, id, info)) configureWidget(ctx, layout, widgetHost, pendingWidget, configureLauncher)
    else bindLauncher.launch(LauncherWidgets.consentIntent(id, info))
}

/** Opens the pending widget's configuration screen, or places it when it has none. */
internal fun configureWidget(
    ctx: Context,
    layout: SnapshotStateMap<Int, CellItem>,
    widgetHost: AppWidgetHost,
    pendingWidget: MutableState<Triple<Int, Int, AppWidgetProviderInfo>?>,
    configureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    val (_, id, info) = pendingWidget.value ?: return
    val intent = LauncherWidgets.configureIntent(id, info)
    if (intent != null) configureLauncher.launch(intent) else placeWidget(ctx, layout, widgetHost, pendingWidget)
}

/**
 * Puts the pending widget in its cell, with its provider's default span, its width at most 5 minus
 * its column. A span that reaches a cell held by another item is not placed, and its id is given back.
 */
internal fun placeWidget(ctx: Context, layout: SnapshotStateMap<Int, CellItem>, widgetHost: AppWidgetHost, pendingWidget: MutableState<Triple<Int, Int, AppWidgetProviderInfo>?>) {
    val (cell, id, info) = pendingWidget.value ?: return
    val (w, h) = LauncherWidgets.defaultSpan(info, 5 - cell % 5)
    // Rows down to the span's last one, so that every cell of the span is compared.
    val rows = mutableIntStateOf(cell / 5 + h)
    if (spanCells(rows, cell, w, h).any { it in occupiedCells(layout, rows) }) return dropPendingWidget(widgetHost, pendingWidget)
    layout[cell] = WidgetItem(id, w, h)
    persistLayout(ctx, layout)
    pendingWidget.value = null
}

/** A refused bind or configuration gives the pending widget id back. */
internal fun dropPendingWidget(widgetHost: AppWidgetHost, pendingWidget: MutableState<Triple<Int, Int, AppWidgetProviderInfo>?>) {
    pendingWidget.value?.let { runCatching { widgetHost.deleteAppWidgetId(it.second) } }
    pendingWidget.value = null
}

internal fun removeWidget(layout: SnapshotStateMap<Int, CellItem>, widgetHost: AppWidgetHost, ctx: Context, cell: Int) {
    val item = layout.remove(cell) as? WidgetItem ?: return
    runCatching { widgetHost.deleteAppWidgetId(item.appWidgetId) }
    persistLayout(ctx, layout)
}
