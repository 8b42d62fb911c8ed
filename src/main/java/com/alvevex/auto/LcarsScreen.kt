/*
 * Builds the whole launcher screen from one composable that keeps every piece of launcher state in
 * remembered Compose state. Those holders are passed straight to the pager pages, the drawer and
 * the modals, which read and write them directly. The home layout, dock overrides and drawer
 * folders are seeded once from their stores, the clock ticks each second, and tasks are reloaded
 * on each resume. Each modal is driven by a nullable holder (openGroupCell, widgetPickerCell,
 * widgetMenuCell, pickerSlot, openTaskModal, openSlotModal): a value shows its card and null hides
 * it. Adding a widget runs through two activity results, bind and then configure, with
 * pendingWidget carrying the widget between them.
 */
package com.alvevex.auto

import android.app.Activity
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The launcher root under the name LauncherRootContent uses. */
@Composable
fun LauncherRoot() = LcarsScreen()

/**
 * The launcher: a three-page pager (calendar, home, lists) under a ticking clock, with the drawer,
 * the drag overlay and the modals above it. It owns all the launcher's state.
 */
@Composable
fun LcarsScreen() {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Settings live in this private preference file. The theme flag is read here and defaults to
    // dark when the key is absent.
    val prefs = remember { ctx.getSharedPreferences("lcars_launcher", Context.MODE_PRIVATE) }
    val dark = remember { mutableStateOf(prefs.getBoolean(DARK_THEME_KEY, true)) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop lives as long as the screen is composed and is cancelled with it. It writes now
    // after each one-second delay, so the shown time can trail the real clock by up to a second.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            now.longValue = System.currentTimeMillis()
        }
    }
    // The app list is loaded once per composition of this screen. byKey is keyed on that same
    // instance, so it is also built once; it maps each app key to its entry for tiles and the drag
    // overlay.
    val apps = remember { AppsRepository.load(ctx) }
    val byKey = remember(apps) { apps.associateBy { it.key } }
    // This is a snapshot map from cell index to item, seeded from the saved home layout. It is
    // handed to the pages, drop handlers and widget actions, and any write to it recomposes every
    // reader.
    val layout = remember { mutableStateMapOf<Int, CellItem>().apply { putAll(HomeLayoutStore.load(ctx)) } }
    val dock = remember { DockApps.resolve(ctx) }
    val dockOverrides = remember { mutableStateMapOf<Int, String>().apply { putAll(DockStore.load(ctx)) } }
    val drawerFolders = remember { mutableStateListOf<DrawerFolder>().apply { addAll(DrawerStore.load(ctx)) } }
    // Tasks start empty and not offline. refreshTasksOnEvent fills them on each resume.
    val tasks = remember { mutableStateOf(emptyList<GarravanTask>()) }
    val tasksOffline = remember { mutableStateOf(false) }
    val openTaskModal = remember { mutableStateOf<GarravanTask?>(null) }
    val openSlotModal = remember { mutableStateOf<GarravanSlot?>(null) }
    // These are bounds in root coordinates and stay at zero until the grid and the remove pill
    // report their positions. Both are handed, together with dragPos, to the drop resolver.
    val gridBounds = remember { mutableStateOf(Rect.Zero) }
    val removeBounds = remember { mutableStateOf(Rect.Zero) }
    // The home grid starts with 4 rows. The widget menu caps a widget's height through
    // rowCount(rows).
    val rows = remember { mutableIntStateOf(4) }
    val widgetPickerCell = remember { mutableStateOf<Int?>(null) }
    val widgetMenuCell = remember { mutableStateOf<Int?>(null) }
    val openGroupCell = remember { mutableStateOf<Int?>(null) }
    val pickerSlot = remember { mutableStateOf<Int?>(null) }
    // dragItem is the item being held, and dragFromCell or dragFromGroupCell records where it came
    // from. When both are null, the drag started in the drawer.
    val dragItem = remember { mutableStateOf<CellItem?>(null) }
    val dragFromCell = remember { mutableStateOf<Int?>(null) }
    val dragFromGroupCell = remember { mutableStateOf<Int?>(null) }
    val dragPos = remember { mutableStateOf(Offset.Zero) }
    val drawerOpen = remember { mutableStateOf(false) }
    val showDrawerSearch = remember { mutableStateOf(false) }
    val openDrawerFolder = remember { mutableStateOf<Int?>(null) }
    // This holds the widget waiting between the bind and configure activity results.
    // dropPendingWidget is called when either result is not OK.
    val pendingWidget = remember { mutableStateOf<Triple<Int, Int, AppWidgetProviderInfo>?>(null) }

    // The host is remembered once per composition. It is passed to every widget placement, removal
    // and pick below.
    val widgetHost = remember { LauncherWidgets.host(ctx) }
    // runCatching keeps a failing startListening from throwing out of composition. The returned
    // disposer is the effect's cleanup and runs when widgetHost changes or the screen leaves
    // composition.
    DisposableEffect(widgetHost) {
        runCatching { widgetHost.startListening() }
        WidgetHostDisposer(this, widgetHost)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // The tasks are fetched again each time the launcher comes to the front.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { refreshTasksOnEvent(ctx, tasks, tasksOffline) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The result is the effect's cleanup for this owner and observer. Because the effect is
        // keyed on lifecycleOwner, it registers again if the owner changes.
        ObserverDisposer(lifecycleOwner, observer)
    }
    // configureLauncher is declared first because bindLauncher's callback hands it to
    // configureWidget. The flow is: bind result OK, then configure, then placeWidget when the
    // configure result is OK.
    val configureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) placeWidget(ctx, layout, widgetHost, pendingWidget) else dropPendingWidget(widgetHost, pendingWidget)
    }
    val bindLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) configureWidget(ctx, layout, widgetHost, pendingWidget, configureLauncher)
        else dropPendingWidget(widgetHost, pendingWidget)
    }

    // The skin and the Material colour scheme both follow dark.value, so flipping that state
    // restyles everything under LocalSkin on the next composition.
    val skin = skinFor(dark.value)
    MaterialTheme(colorScheme = if (dark.value) darkColorScheme() else lightColorScheme()) {
        CompositionLocalProvider(LocalSkin provides skin) {
            Box(Modifier.fillMaxSize().background(skin.bg)) {
                // The pager opens on page 1 and ignores swipes while an item is dragged, so a
                // sideways drag moves the item instead of turning the page.
                HorizontalPager(
                    state = rememberPagerState(initialPage = 1, pageCount = PagerPageCount),
                    modifier = Modifier.fillMaxSize(),
                    userScrollEnabled = dragItem.value == null,
                ) { page ->
                    LauncherRootPagerContent(
                        page, now, openSlotModal, openTaskModal, ctx, dock, dockOverrides, byKey, dark, prefs, tasks,
                        tasksOffline, gridBounds, rows, layout, widgetPickerCell, openGroupCell, dragItem, dragFromCell,
                        dragFromGroupCell, dragPos, removeBounds, drawerOpen, density, widgetHost, widgetMenuCell, pickerSlot,
                    )
                }
                // The media header sits over the pager in the top right, below the status bar, at
                // 60% of the width.
                MediaHeader(Modifier.align(Alignment.TopEnd).windowInsetsPadding(WindowInsets.statusBars).padding(8.dp).fillMaxWidth(0.6f))

                // A drag out of the drawer leaves the drawer composed, so its gesture goes on, but unseen.
                val draggingFromDrawer = dragItem.value != null && dragFromCell.value == null && dragFromGroupCell.value == null
                AnimatedVisibility(drawerOpen.value, enter = slideInVertically(initialOffsetY = IdentityIntA), exit = slideOutVertically(targetOffsetY = IdentityIntB)) {
                    DrawerVisibilityContent(
                        apps, draggingFromDrawer, drawerFolders, ctx, drawerOpen, showDrawerSearch, openDrawerFolder, dragItem,
                        dragFromCell, dragFromGroupCell, dragPos, layout, removeBounds, gridBounds, rows, openGroupCell,
                    )
                }
                // Search and the open drawer folder are not composed during a drawer drag, so no
                // part of the drawer is visible then.
                if (drawerOpen.value && !draggingFromDrawer) {
                    DrawerSearch(
                        apps, showDrawerSearch.value, OpenDrawerSearch(showDrawerSearch),
                        LauncherRootLaunchApp(ctx, showDrawerSearch, drawerOpen), LauncherRootHideDrawerSearch(showDrawerSearch),
                    )
                    openDrawerFolder.value?.let { DrawerFolderView(it, apps, drawerFolders, ctx, openDrawerFolder, drawerOpen) }
                }

                // Home group popover; it turns see-through while one of its apps is dragged out.
                val groupCell = openGroupCell.value
                // The as? cast yields null when the cell holds no item or an item that is not a
                // group. In that case no popover is shown, even though openGroupCell is set.
                val group = groupCell?.let { layout[it] as? GroupItem }
                if (groupCell != null && group != null) {
                    // The edited name is keyed on groupCell, so opening another group starts from
                    // that group's name. Edits survive recomposition while the same group stays
                    // open.
                    val name = remember(groupCell) { mutableStateOf(group.name) }
                    // Alpha 0 hides the popover during a drag out of the group without removing
                    // it, so the dragged app's gesture inside GroupAppItem keeps running.
                    LcarsModal(CloseGroupHandler(openGroupCell), Modifier.graphicsLayer { alpha = if (dragFromGroupCell.value != null) 0f else 1f }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(name.value, { name.value = it }, Modifier.weight(1f), singleLine = true)
                            Spacer(Modifier.width(8.dp))
                            // On each tap a handler is built from the layout, cell and context,
                            // then called with the current text.
                            LcarsButton("SPREMI", skin.accent, { RenameGroupHandler(layout, groupCell, ctx)(name.value) })
                        }
                        // The grid has four fixed columns and a height cap of 360dp, so larger
                        // groups scroll inside the card.
                        LazyVerticalGrid(GridCells.Fixed(4), Modifier.heightIn(max = 360.dp).padding(vertical = 8.dp)) {
                            // Each app gets launch, drag start, drag move and drop handlers. The
                            // drop resolver receives every drag holder plus openGroupCell and
                            // drawerOpen.
                            items(group.keys, key = IdentityKeyFunction) { k ->
                                GroupAppItem(
                                    k, byKey, LaunchAppAndCloseGroup(ctx, openGroupCell),
                                    StartAppDragHandler(groupCell, dragItem, dragFromCell, dragFromGroupCell, dragPos),
                                    MoveDrag(dragPos),
                                    ResolveDropAction(layout, dragItem, dragPos, dragFromCell, dragFromGroupCell, removeBounds, gridBounds, rows, openGroupCell, drawerOpen, ctx),
                                )
                            }
                        }
                        LcarsButton("ZATVORI", skin.card, CloseGroupHandler(openGroupCell))
                    }
                }

                // query and providers are remembered inside this let, so closing the picker
                // discards them. Reopening starts with an empty query and reads the provider list
                // again.
                widgetPickerCell.value?.let { cell ->
                    val query = remember { mutableStateOf("") }
                    val providers = remember { LauncherWidgets.providers(ctx) }
                    // The trimmed query is matched case-insensitively against both the widget
                    // label and its app's label, so "clo" keeps a provider labelled "Clock". A
                    // blank query keeps every provider. Labels are looked up for every provider on
                    // each recomposition, including each keystroke.
                    val q = query.value.trim()
                    val filtered = providers.filter {
                        q.isEmpty() || LauncherWidgets.label(ctx.packageManager, it).contains(q, true) || LauncherWidgets.appLabel(ctx, it).contains(q, true)
                    }
                    LcarsModal(WidgetPickerClose(widgetPickerCell)) {
                        Text("WIDGETI", color = skin.accent, fontSize = 18.sp, style = LcarsLabel)
                        OutlinedTextField(query.value, WidgetPickerQueryChange(query), Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Traži") })
                        LazyColumn(Modifier.heightIn(max = 420.dp)) {
                            // Rows are addressed by index into filtered. WidgetItemContent builds
                            // a row function that is called at once with the item scope and index.
                            // Picking hands the cell, both activity launchers and pendingWidget to
                            // WidgetPicked.
                            items(
                                filtered.size,
                                key = WidgetKeyAt(WidgetProviderKey, filtered),
                                contentType = WidgetContentTypeAt(NullItemFunction, filtered),
                            ) { i ->
                                WidgetItemContent(
                                    filtered, ctx, skin, ctx.resources.displayMetrics.densityDpi,
                                    WidgetPicked(cell, widgetPickerCell, widgetHost, ctx, layout, pendingWidget, configureLauncher, bindLauncher),
                                )(this, i)
                            }
                        }
                        LcarsButton("ZATVORI", skin.card, WidgetPickerClose(widgetPickerCell))
                    }
                }

                val menuCell = widgetMenuCell.value
                val widget = menuCell?.let { layout[it] as? WidgetItem }
                if (menuCell != null && widget != null) {
                    // shift and move are rebuilt each composition from the widget just read out of
                    // layout, so each tap acts on its current size and cell.
                    val shift = LauncherRootWidgetShift(menuCell, widget, layout, rows, ctx, widgetMenuCell)
                    val move = LauncherRootWidgetMove(menuCell, widget, layout, rows, ctx)
                    LcarsModal(LauncherRootCloseWidgetMenu(widgetMenuCell)) {
                        Text("WIDGET ${widget.w}×${widget.h}", color = skin.accent, fontSize = 18.sp, style = LcarsLabel)
                        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            LcarsButton("←", skin.accent, { shift(-1, 0) })
                            LcarsButton("→", skin.accent, { shift(1, 0) })
                            LcarsButton("↑", skin.accent, { shift(0, -1) })
                            LcarsButton("↓", skin.accent, { shift(0, 1) })
                        }
                        Row(Modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Cells are treated as rows of five, so menuCell % 5 is the column. A
                            // widget at cell 7 is in column 2 and can widen to at most 5 - 2 = 3.
                            // Width and height never go below 1, and height is capped at
                            // rowCount(rows).
                            LcarsButton("ŠIRE", skin.card, { move((widget.w + 1).coerceAtMost(5 - menuCell % 5), widget.h) })
                            LcarsButton("UŽE", skin.card, { move((widget.w - 1).coerceAtLeast(1), widget.h) })
                            LcarsButton("VIŠE", skin.card, { move(widget.w, (widget.h + 1).coerceAtMost(rowCount(rows))) })
                            LcarsButton("NIŽE", skin.card, { move(widget.w, (widget.h - 1).coerceAtLeast(1)) })
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The remove action receives the widget host along with the layout,
                            // context and widgetMenuCell.
                            LcarsButton("UKLONI", lc(Lcars.RED), LauncherRootRemoveWidgetAction(menuCell, layout, widgetHost, ctx, widgetMenuCell))
                            LcarsButton("ZATVORI", skin.card, LauncherRootCloseWidgetMenu(widgetMenuCell))
                        }
                    }
                }

                // slot is zero-based, so slot 0 is titled DOCK 1. Tapping an app row hands it to
                // DockOverrideSelect for this slot, and ZADANO goes through DockOverrideRemove.
                pickerSlot.value?.let { slot ->
                    val select = DockOverrideSelect(dockOverrides, slot, ctx, pickerSlot)
                    LcarsModal(PickerSlotClose(pickerSlot)) {
                        Text("DOCK ${slot + 1}", color = skin.accent, fontSize = 18.sp, style = LcarsLabel)
                        LazyColumn(Modifier.heightIn(max = 420.dp)) {
                            items(apps, key = AppEntryKey) { a -> Box(Modifier.fillMaxWidth().lcarsPress { select(a) }) { AppRow(a) } }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            LcarsButton("ZADANO", lc(Lcars.RED), DockOverrideRemove(dockOverrides, slot, ctx, pickerSlot))
                            LcarsButton("ZATVORI", skin.card, PickerSlotClose(pickerSlot))
                        }
                    }
                }

                // listOfNotNull drops null parts and ifBlank turns a blank category into null, so
                // no empty part leaves a stray separator. For example, a set dueLabel with dueH
                // null and a blank category shows just the label.
                openTaskModal.value?.let { task ->
                    LcarsModal(TaskModalClose(openTaskModal)) {
                        Text(task.title, color = skin.text, fontSize = 20.sp, style = BodyStyle)
                        Text(
                            listOfNotNull(task.dueLabel, task.dueH, task.category.ifBlank { null }).joinToString(" · "),
                            color = skin.secondary, fontSize = 12.sp, style = LcarsMeta, modifier = Modifier.padding(vertical = 8.dp),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            LcarsButton("ZAVRŠI", lc(Lcars.GREEN), CompleteTaskAction(scope, task, tasks, openTaskModal))
                            LcarsButton("OTVORI", skin.accent, OpenGarravanTaskHandler(ctx, task, openTaskModal))
                            LcarsButton("ZATVORI", skin.card, TaskModalClose(openTaskModal))
                        }
                    }
                }

                // The start–end range is always shown. A separator and the calendar name follow
                // only when calendar is non-null.
                openSlotModal.value?.let { slot ->
                    LcarsModal(OpenSlotModalClose(openSlotModal)) {
                        Text(slot.title, color = skin.text, fontSize = 20.sp, style = BodyStyle)
                        Text(
                            "${slot.start}–${slot.end}" + (slot.calendar?.let { " · $it" } ?: ""),
                            color = skin.secondary, fontSize = 12.sp, style = LcarsMeta, modifier = Modifier.padding(vertical = 8.dp),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            LcarsButton("OTVORI", skin.accent, OpenSlotAction(ctx, slot, openSlotModal))
                            LcarsButton("ZATVORI", skin.card, OpenSlotModalClose(openSlotModal))
                        }
                    }
                }

                // While an item is dragged: the remove target at the top, the item under the pointer.
                dragItem.value?.let { item ->
                    val updateRemoveBounds = remember { RemoveBoundsUpdate(removeBounds) }
                    // The pill writes its root-space bounds into removeBounds each time it is laid
                    // out. Until then, removeBounds keeps its previous value, which starts as
                    // Rect.Zero.
                    Box(
                        Modifier.align(Alignment.TopCenter).windowInsetsPadding(WindowInsets.statusBars).padding(12.dp)
                            .fillMaxWidth(0.6f).height(56.dp).clip(Pill).background(lc(Lcars.RED))
                            .onGloballyPositioned { updateRemoveBounds(it.boundsInRoot()) },
                        contentAlignment = Alignment.Center,
                    ) { Text("UKLONI", color = Color.White, fontSize = 16.sp, style = LcarsLabel) }
                    // The overlay tile is one grid cell wide, with cellWidth's pixels converted to
                    // dp, and DragOffset places it from dragPos and gridBounds. The offset
                    // function is remembered for as long as the drag lasts.
                    Box(
                        Modifier.offset(remember { DragOffset(dragPos, gridBounds) }).size(with(density) { cellWidth(gridBounds).toDp() })
                            .graphicsLayer(DragScale),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Widgets draw no overlay tile, and an app whose key is missing from byKey
                        // draws nothing either.
                        when (item) {
                            is AppItem -> byKey[item.key]?.let { AppTile(it) }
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
