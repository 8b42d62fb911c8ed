/*
 * Sets up tap-or-long-drag handling for one app entry, in two forms. A class builds named wrapper
 * objects, and a pointer-scope extension passes lambdas instead. Both hand tapOrLongDrag four
 * callbacks: one launches the entry, one reports a drag start with the origin-shifted offset, and
 * two forward the move and end callbacks unchanged.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapOrLongDragHandler(
    private val onLaunch: (AppEntry) -> Unit,
    private val entry: AppEntry,
    private val onDragStart: (AppEntry, Offset) -> Unit,
    private val origin: MutableState<Offset>,
    private val onDrag: (Offset) -> Unit,
    private val onDragEnd: () -> Unit,
) {
    /**
     * The origin is read inside DragStartAction when the drag starts, not here, so position
     * updates made after setup are still seen.
     */
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.tapOrLongDrag(
            LaunchEntryAction(onLaunch, entry),
            DragStartAction(onDragStart, entry, origin),
            DragMoveAction(onDrag),
            DragEndAction(onDragEnd),
        )
    }
}

/**
 * Behaves the same as the class. Its lambda also reads origin.value at drag start.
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
