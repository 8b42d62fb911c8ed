/*
 * Renders the app drawer and wires each of its callbacks to a small handler object built over the
 * launcher's shared state holders. Launch, close, search and folder events each map to one
 * handler. Drag start and move write the drag item, its origin cells and its position. Drag end
 * hands all of that, plus the layout, bounds and row count, to the drop handler.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** The app drawer overlay shown while `drawerOpen` is true. */
@Composable
internal fun AnimatedVisibilityScope.DrawerVisibilityContent(
    apps: List<AppEntry>,
    draggingFromDrawer: Boolean,
    drawerFolders: SnapshotStateList<DrawerFolder>,
    ctx: Context,
    drawerOpen: MutableState<Boolean>,
    showDrawerSearch: MutableState<Boolean>,
    openDrawerFolder: MutableState<Int?>,
    dragItem: MutableState<CellItem?>,
    dragFromCell: MutableState<Int?>,
    dragFromGroupCell: MutableState<Int?>,
    dragPos: MutableState<Offset>,
    layout: SnapshotStateMap<Int, CellItem>,
    removeBounds: MutableState<Rect>,
    gridBounds: MutableState<Rect>,
    rows: MutableIntState,
    openGroupCell: MutableState<Int?>,
) {
    // Handlers wrapped in remember with no keys keep their first instance, and the state holders
    // it captured, across recompositions. LaunchApp, CreateFolder and DropHandler are rebuilt on
    // every recomposition, so they capture the current ctx and arguments.
    AppDrawer(
        apps = apps,
        draggingFromDrawer = draggingFromDrawer,
        drawerFolders = drawerFolders,
        onLaunch = LaunchApp(ctx, drawerOpen),
        onClose = remember { CloseDrawer(drawerOpen) },
        onSearchClose = remember { LauncherRootHideDrawerSearch(showDrawerSearch) },
        onFolderOpen = remember { OpenFolderIndex(openDrawerFolder) },
        onFolderCreate = CreateFolder(drawerFolders, ctx),
        onDragAppStart = remember {
            // DropHandler below reads these same four drag holders, so whatever this handler
            // sets is what the drop is resolved against.
            StartDrag(dragItem, dragFromCell, dragFromGroupCell, dragPos)
        },
        onDragMove = remember { MoveDrag(dragPos) },
        onDragEnd = DropHandler(layout, dragItem, dragPos,
            dragFromCell, dragFromGroupCell, removeBounds, gridBounds, rows,
            openGroupCell, drawerOpen, ctx),
    )
}
