package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope

// Tap = Programm oeffnen bzw. Aktion; gedrueckt halten = Verschieben.
suspend fun PointerInputScope.launcherRootTapDrag(
    item: CellItem, byKey: Map<String, AppEntry>, cell: Int, ctx: Context,
    openGroupCell: MutableState<Int?>, dragItem: MutableState<CellItem?>,
    dragFromCell: MutableState<Int?>, dragFromGroupCell: MutableState<Int?>,
    origin: MutableState<Offset>, dragPos: MutableState<Offset>,
    layout: SnapshotStateMap<Int, CellItem>, removeBounds: MutableState<Rect>,
    gridBounds: MutableState<Rect>, rows: MutableIntState,
    drawerOpen: MutableState<Boolean>
) = tapOrLongDrag(
    CellClickAction(item, byKey, cell, ctx, openGroupCell),
    CellDragStart(
        item, cell, dragItem, dragFromCell, dragFromGroupCell, origin, dragPos),
    MoveDrag(dragPos),
    ResolveDropAction(
        layout, dragItem, dragPos, dragFromCell, dragFromGroupCell, removeBounds,
        gridBounds, rows, openGroupCell, drawerOpen, ctx))
