package com.alvevex.auto

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The drag-start position is relative to the tile, so adding the tile's root origin makes it
 * absolute.
 */
internal suspend fun PointerInputScope.tapOrLongDragHandler(
    onLaunch: (AppEntry) -> Unit,
    entry: AppEntry,
    onDragStart: (AppEntry, Offset) -> Unit,
    origin: MutableState<Offset>,
    onDrag: (Offset) -> Unit,
    onDragEnd: () -> Unit,
) = tapOrLongDrag(
    { onLaunch(entry) },
    { onDragStart(entry, origin.value + it) },
    onDrag,
    onDragEnd,
)
