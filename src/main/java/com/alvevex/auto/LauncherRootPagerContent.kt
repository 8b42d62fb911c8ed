/*
 * Composes one pager page chosen by its index and wires shared launcher state from the caller into
 * each page's handlers. The home page stacks a clock header, a task panel, a five-column grid, an
 * apps bar and a dock. The grid is laid out in two passes: first a row-by-column pass for icons,
 * folders, shortcuts and empty tap targets, then an overlay pass that places widgets by offsets
 * derived from the measured grid bounds. Gestures write into the shared drag state, layout map and
 * drawer flag passed in, so other composables observing those states react to them.
 */
package com.alvevex.auto

import android.appwidget.AppWidgetHost
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Content of one page of the launcher's horizontal pager: the calendar (page 0),
 * the home screen with clock, task panel, app grid and dock (page 1), and the lists (any other page).
 */
@Composable
internal fun PagerScope.LauncherRootPagerContent(
    page: Int,
    now: MutableLongState,
    openSlotModal: MutableState<GarravanSlot?>,
    openTaskModal: MutableState<GarravanTask?>,
    ctx: Context,
    dock: List<DockEntry>,
    dockOverrides: SnapshotStateMap<Int, String>,
    byKey: Map<String, AppEntry>,
    dark: MutableState<Boolean>,
    prefs: SharedPreferences,
    tasks: MutableState<List<GarravanTask>>,
    tasksOffline: MutableState<Boolean>,
    gridBounds: MutableState<Rect>,
    rows: MutableIntState,
    layout: SnapshotStateMap<Int, CellItem>,
    widgetPickerCell: MutableState<Int?>,
    openGroupCell: MutableState<Int?>,
    dragItem: MutableState<CellItem?>,
    dragFromCell: MutableState<Int?>,
    dragFromGroupCell: MutableState<Int?>,
    dragPos: MutableState<Offset>,
    removeBounds: MutableState<Rect>,
    drawerOpen: MutableState<Boolean>,
    density: Density,
    widgetHost: AppWidgetHost,
    widgetMenuCell: MutableState<Int?>,
    pickerSlot: MutableState<Int?>,
) {
    // Pages 0 and 1 are fixed, and every other index, including negative ones, falls to the lists
    // page.
    when (page) {
        0 -> {
            // Reading longValue during composition subscribes this page to the clock state, so
            // each update of now recomposes the calendar with the new time.
            val currentNow = now.longValue
            CalendarPage(
                currentNow,
                remember { SlotSelectHandler(openSlotModal) },
                remember { TaskFromSlotHandler(openTaskModal) },
                OpenCalendar2Action(ctx),
                OpenCalendar2ActionB(ctx),
            )
        }
        // The unweighted children (the header, the apps bar and the dock) are measured first, and
        // the panel and the grid then share the leftover height in a 1.2 to 1.9 ratio.
        1 -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.statusBars),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // now is read again here, so the header also recomposes on each tick, and
                // ToggleThemeAction is given both prefs and the dark state.
                LcarsClockHeader(
                    now.longValue,
                    dark.value,
                    OpenBudilica3Action(ctx),
                    ToggleThemeAction(prefs, dark),
                )
                // A remember without keys builds the task handler once for as long as this page
                // stays composed, always around the same openTaskModal state.
                GarravanPanel(
                    tasks.value,
                    tasksOffline.value,
                    Modifier.weight(1.2f),
                    remember { TaskSelectHandler(openTaskModal) },
                )

                // These bounds feed cellWidth, cellHeight and LauncherRootCellOffset, so the overlay
                // and dragging both depend on the grid box being measured first.
                Box(
                    modifier = Modifier
                        .weight(1.9f)
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                        .onGloballyPositioned(remember { GridMeasureHandler(gridBounds, rows) }),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Cells covered by a widget's span without holding an item of their own
                    val occ = occupiedCells(layout, rows).filter { it !in layout.keys }.toSet()

                    // A cell's index is its row times 5 plus its column, the same mapping that the
                    // widget overlay reverses with division and remainder.
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Reading rows.intValue here makes the grid recompose when the row count
                        // changes, and each row takes an equal share of the grid height.
                        repeat(rows.intValue) { y ->
                            Row(
                                modifier = Modifier.fillMaxWidth().weight(1f),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                repeat(5) { x ->
                                    val index = y * 5 + x
                                    // A missing key means the cell holds nothing of its own.
                                    val item = layout[index]

                                    Box(
                                        modifier = Modifier.weight(1f).fillMaxHeight(),
                                        contentAlignment = Alignment.TopStart,
                                    ) {
                                        when {
                                            // Only free cells get the tap detector, which is given
                                            // widgetPickerCell, and keying pointerInput on index
                                            // restarts the detector if the cell index changes.
                                            item == null && index !in occ -> {
                                                Box(
                                                    modifier = Modifier
                                                        .fillMaxSize()
                                                        .pointerInput(
                                                            index,
                                                            remember(index) { CellTapDetector(index, widgetPickerCell) },
                                                        ),
                                                )
                                            }
                                            // A cell covered by another widget's span draws
                                            // nothing in this pass and takes no taps.
                                            item == null -> Unit
                                            // A widget's anchor cell stays empty here because the
                                            // widget itself is placed by the overlay pass below.
                                            item is WidgetItem -> Unit
                                            else -> {
                                                // Keying on index gives each cell its own origin
                                                // state across recompositions, and the same state is
                                                // passed to OriginCapture and to launcherRootTapDrag
                                                // as origin.
                                                val itemPos = remember(index) { mutableStateOf(Offset.Zero) }
                                                // pointerInput keyed on index and item cancels and
                                                // restarts the gesture handler whenever either one
                                                // changes, so the lambda never runs with an outdated
                                                // item or cell.
                                                Box(
                                                    modifier = Modifier
                                                        .fillMaxSize()
                                                        .onGloballyPositioned(remember(itemPos) { OriginCapture(itemPos) })
                                                        .pointerInput(
                                                            index,
                                                            item,
                                                            { launcherRootTapDrag(
                                                                item = item,
                                                                byKey = byKey,
                                                                cell = index,
                                                                ctx = ctx,
                                                                openGroupCell = openGroupCell,
                                                                dragItem = dragItem,
                                                                dragFromCell = dragFromCell,
                                                                dragFromGroupCell = dragFromGroupCell,
                                                                origin = itemPos,
                                                                dragPos = dragPos,
                                                                layout = layout,
                                                                removeBounds = removeBounds,
                                                                gridBounds = gridBounds,
                                                                rows = rows,
                                                                drawerOpen = drawerOpen,
                                                            ) },
                                                        ),
                                                    contentAlignment = Alignment.TopCenter,
                                                ) {
                                                    // The cell being dragged is left empty while the drag lasts
                                                    if (dragFromCell.value != index) {
                                                        // An app whose key is absent from byKey draws no
                                                        // tile, though its cell still takes gestures.
                                                        when (item) {
                                                            is AppItem -> byKey[item.key]?.let { app -> AppTile(app) }
                                                            is ShortcutItem -> ShortcutTile(item)
                                                            is GroupItem -> FolderTile(item, byKey)
                                                            is WidgetItem -> Unit
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Widgets are drawn over the grid, sized to the cells they span
                    layout.toList()
                        .forEach { (index, item) ->
                            if (item !is WidgetItem) return@forEach
                            // For example, index 13 gives column 3 and row 2.
                            val x = index % 5
                            val y = index / 5
                            // The row check must come first: it keeps rows minus y at 1 or more,
                            // so the coerceIn below always has a maximum no smaller than its
                            // minimum. Widgets are also skipped while cellWidth of the captured bounds
                            // is 1 or less.
                            if (y >= rows.intValue || cellWidth(gridBounds) <= 1f) return@forEach

                            // Clamping keeps the span inside the grid: at x = 3, a widget of width
                            // 4 gets coerceIn(1, 2) and spans 2 columns, and a width of 0 becomes
                            // 1.
                            val w = item.w.coerceIn(1, 5 - x)
                            // Likewise, with 4 rows and y = 2, a height of 3 becomes 2, since only
                            // rows 2 and 3 remain.
                            val h = item.h.coerceIn(1, rows.intValue - y)
                            // Cell sizes come in pixels from the measured bounds, so the span is
                            // multiplied first and then converted through density; for example,
                            // 200 px cells at density 2 with w = 2 give 200 dp.
                            val wDp = with(density) { (cellWidth(gridBounds) * w).toDp() }
                            val hDp = with(density) { (h * cellHeight(gridBounds, rows)).toDp() }

                            // Keying on the cell and the widget id ties each WidgetFrame's
                            // composition to that widget rather than to its position in the list,
                            // so reordering the map does not hand one widget's state to another.
                            key(index, item.appWidgetId) {
                                Box(
                                    modifier = Modifier
                                        .offset(remember(x, y) { LauncherRootCellOffset(x, y, gridBounds, rows) })
                                        .size(wDp, hDp)
                                        .padding(3.dp),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    // The dp sizes are truncated to whole numbers before being
                                    // passed, and the 3 dp padding around the frame is not
                                    // subtracted from them.
                                    WidgetFrame(
                                        widgetHost,
                                        item,
                                        wDp.value.toInt(),
                                        hDp.value.toInt(),
                                        remember(index) { LauncherRootWidgetMenuOpener(index, widgetMenuCell) },
                                    )
                                }
                            }
                        }
                }

                // The opener is built once around drawerOpen, the same flag that is handed to the
                // drag gestures above.
                AppsBar(remember { LauncherRootOpenDrawer(drawerOpen) })

                // dock and dockOverrides are passed through unchanged, and the picker handler is
                // built once around pickerSlot.
                Dock(
                    dock,
                    dockOverrides,
                    byKey,
                    remember { LauncherRootPickerSlot(pickerSlot) },
                )
            }
        }
        else -> {
            // Only ctx is passed, so the lists page receives none of the launcher's shared state.
            ListsPage(LauncherRootOpenListAction(ctx))
        }
    }
}
