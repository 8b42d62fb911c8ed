/*
 * Builds the app drawer screen, a search overlay over it, a one-line app row and the modal for one
 * open drawer folder. The drawer composes a header, an optional folder-creation row and a
 * four-column grid that lists folders first and apps after them. State comes in as parameters and
 * goes out through callbacks: the drawer hands a new folder's name and keys to onFolderCreate,
 * while the folder modal changes the shared drawerFolders list through action objects built from
 * idx, the list and the context. Both the drawer and the modal look up AppEntry by key through a
 * map rebuilt only when apps changes.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref

/**
 * All apps, the drawer folders first. A tap launches an app; a long press drags it out to the home
 * grid (the drawer turns see-through meanwhile). In select mode taps pick apps for a new folder.
 * A swipe down on the header closes the drawer.
 */
@Composable
internal fun AppDrawer(
    apps: List<AppEntry>,
    draggingFromDrawer: Boolean,
    drawerFolders: SnapshotStateList<DrawerFolder>,
    onLaunch: (AppEntry) -> Unit,
    onClose: () -> Unit,
    onSearchClose: () -> Unit,
    onFolderOpen: (Int) -> Unit,
    onFolderCreate: (String, List<String>) -> Unit,
    onDragAppStart: (AppEntry, Offset) -> Unit,
    onDragMove: (Offset) -> Unit,
    onDragEnd: () -> Unit,
) {
    val skin = LocalSkin.current
    // Keyed on apps, so a new list rebuilds the map; a key whose app is not in apps looks up as
    // null.
    val byKey = remember(apps) { apps.associateBy { it.key } }
    // Selection state is remembered without keys, so it survives recomposition but is lost when
    // the drawer leaves composition.
    val selecting = remember { mutableStateOf(false) }
    // A snapshot list, so the membership test for each tile and the count on the create button are
    // read again whenever it changes.
    val selected = remember { mutableStateListOf<String>() }
    val folderName = remember { mutableStateOf("") }
    // One FloatRef is shared by the three header drag callbacks, so they all see the same running
    // value during a gesture.
    val acc = remember { Ref.FloatRef() }
    // Closing the drawer always runs onSearchClose before onClose, so an open search closes with
    // it.
    val close = { onSearchClose(); onClose() }
    // Alpha 0 only hides the drawing while an app is dragged out. Layout and pointer input stay,
    // so the gesture that started on a tile keeps getting its events.
    Column(Modifier.fillMaxSize().graphicsLayer { alpha = if (draggingFromDrawer) 0f else 1f }.background(skin.bg)) {
        // The vertical-drag detector sits on the header row only, so it does not take scrolling
        // away from the grid below.
        Row(
            Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars)
                .pointerInput(Unit) { detectVerticalDragGestures(onDragStart = DragReset(acc), onDragEnd = DragCloseCheck(acc, this, close), onVerticalDrag = DragAccumulator(acc)) }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("APLIKACIJE", color = skin.accent, fontSize = 18.sp, style = LcarsLabel, modifier = Modifier.weight(1f))
            // Every toggle also empties the selection, on entering select mode as well as on
            // cancel.
            LcarsButton(if (selecting.value) "ODUSTANI" else "ODABERI", skin.card, { selecting.value = !selecting.value; selected.clear() })
            LcarsButton("✕", lc(Lcars.RED), close)
        }
        // The folder name field and the create button are composed only in select mode.
        if (selecting.value) Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(folderName.value, { folderName.value = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("Ime mape") })
            Spacer(Modifier.width(8.dp))
            LcarsButton("NOVA MAPA (${selected.size})", skin.accent, {
                // An empty selection does nothing. The name goes out as typed, even if blank, and
                // toList hands over a copy, so clearing selected next does not empty what
                // onFolderCreate received.
                if (selected.isNotEmpty()) {
                    onFolderCreate(folderName.value, selected.toList())
                    selected.clear(); folderName.value = ""; selecting.value = false
                }
            })
        }
        // weight(1f) gives the grid all the height left under the header and the optional row.
        LazyVerticalGrid(GridCells.Fixed(4), Modifier.weight(1f).padding(horizontal = 8.dp)) {
            // Folders come first by index, then apps. Keys from FolderKeyFunction and AppEntryKey
            // share one lazy key space, so they must not collide.
            items(drawerFolders.size, key = FolderKeyFunction) { i -> FolderGridItem(drawerFolders, onFolderOpen, byKey)(this, i) }
            items(apps, key = AppEntryKey) { entry ->
                val sel = entry.key in selected
                // Each tile remembers its own origin, filled through onGloballyPositioned. The
                // tap/drag handler gets the same state object, so it reads the latest position
                // when a drag begins.
                val origin = remember { mutableStateOf(Offset.Zero) }
                // A selected tile gets an accent background at 35% alpha. In select mode the press
                // toggles the selection instead of launching or dragging.
                Box(
                    Modifier.onGloballyPositioned(remember { OriginCapture(origin) })
                        .background(if (sel) skin.accent.copy(alpha = 0.35f) else Color.Transparent)
                        .then(
                            if (selecting.value) Modifier.lcarsPress(ToggleSelectionAction(sel, selected, entry))
                            else Modifier.pointerInput(entry.key) {
                                // The pointerInput is keyed on entry.key, so the handler restarts
                                // only when the key changes.
                                TapOrLongDragHandler(onLaunch, entry, onDragAppStart, origin, onDragMove, onDragEnd)(this)
                            }
                        ),
                    contentAlignment = Alignment.Center,
                ) { AppTile(entry) }
            }
        }
    }
}

/** Over the open drawer: a search button, or the search field with the matching apps. */
@Composable
internal fun DrawerSearch(apps: List<AppEntry>, shown: Boolean, onOpen: () -> Unit, onLaunch: (AppEntry) -> Unit, onClose: () -> Unit) {
    val skin = LocalSkin.current
    // The query outlives hiding the search, which is why the open button clears it.
    val query = remember { mutableStateOf("") }
    // When search is not shown, only the bottom-centred open button is composed and the function
    // returns early.
    if (!shown) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomCenter) {
            LcarsButton("TRAŽI", skin.accent, { query.value = ""; onOpen() })
        }
        return
    }
    val q = query.value.trim()
    // The query is trimmed first; blank lists every app. Otherwise an app matches on a
    // case-insensitive substring of its label: "map" matches "Mapper" and "MAP tools".
    val found = if (q.isEmpty()) apps else apps.filter { it.label.contains(q, ignoreCase = true) }
    Column(Modifier.fillMaxSize().background(skin.bg).windowInsetsPadding(WindowInsets.statusBars).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query.value, { query.value = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("Traži aplikacije") })
            Spacer(Modifier.width(8.dp))
            LcarsButton("✕", lc(Lcars.RED), onClose)
        }
        LazyColumn(Modifier.padding(top = 8.dp)) {
            items(found, key = AppEntryKey) { a ->
                Box(Modifier.fillMaxWidth().lcarsPress { onLaunch(a) }) { AppRow(a) }
            }
        }
    }
}

/**
 * A tile and its label in one row, used by the search results and by the folder's add list.
 */
@Composable
internal fun AppRow(a: AppEntry) {
    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        AppTile(a)
        Spacer(Modifier.width(8.dp))
        Text(a.label, color = LocalSkin.current.text, fontSize = 15.sp, style = BodyStyle)
    }
}

/** An open drawer folder: launch or remove (long press) its apps, add apps, rename, delete. */
@Composable
internal fun DrawerFolderView(
    idx: Int,
    apps: List<AppEntry>,
    drawerFolders: SnapshotStateList<DrawerFolder>,
    ctx: Context,
    openDrawerFolder: MutableState<Int?>,
    drawerOpen: MutableState<Boolean>,
) {
    // If the index is out of range, for example after the folder is deleted, nothing is composed.
    val folder = drawerFolders.getOrNull(idx) ?: return
    val skin = LocalSkin.current
    val byKey = remember(apps) { apps.associateBy { it.key } }
    // The field and add mode are keyed on idx, so opening another folder reseeds the name from
    // that folder and leaves add mode.
    val name = remember(idx) { mutableStateOf(folder.name) }
    val adding = remember(idx) { mutableStateOf(false) }
    LcarsModal(ClearOpenFolder(openDrawerFolder)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.weight(1f), singleLine = true)
            Spacer(Modifier.width(8.dp))
            // SPREMI passes the current field text to RenameFolder.
            LcarsButton("SPREMI", skin.accent, { RenameFolder(drawerFolders, idx, folder, ctx)(name.value) })
        }
        if (adding.value) {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // The add list shows only apps not yet in the folder, so an app cannot be added
                // twice from here.
                items(apps.filter { it.key !in folder.keys }, key = AppEntryKey) { a ->
                    Box(Modifier.fillMaxWidth().lcarsPress { LauncherRootAddKeyToFolder(drawerFolders, idx, ctx)(a.key) }) { AppRow(a) }
                }
            }
        } else {
            // Both lists are capped at 360 dp so the modal's buttons stay reachable.
            LazyVerticalGrid(GridCells.Fixed(4), Modifier.heightIn(max = 360.dp).padding(vertical = 8.dp)) {
                val content = DrawerItemContent(
                    folder.keys, byKey,
                    RemoveFolderKey(drawerFolders, idx, openDrawerFolder, ctx),
                    LauncherRootLaunchFolderApp(ctx, openDrawerFolder, drawerOpen),
                )
                // The folder's keys are the lazy keys themselves, so a key listed twice in
                // folder.keys would clash.
                items(folder.keys.size, key = { folder.keys[it] }) { i -> content(this, i) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One button switches between the add list and the folder's grid.
            LcarsButton(if (adding.value) "GOTOVO" else "DODAJ", skin.accent, { adding.value = !adding.value })
            LcarsButton("OBRIŠI", lc(Lcars.RED), DeleteFolder(drawerFolders, idx, ctx, openDrawerFolder))
            LcarsButton("ZATVORI", skin.card, ClearOpenFolder(openDrawerFolder))
        }
    }
}
