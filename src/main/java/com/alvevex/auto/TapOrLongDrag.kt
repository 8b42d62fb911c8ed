package com.alvevex.auto

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange

// A tap calls onTap. A press held past the long-press timeout starts a drag: onDragStart gets the
// press point (local to the element), onDrag each move's delta, onDragEnd the release. A press that
// moves beyond touch slop first is left to others, such as the pager.
internal suspend fun PointerInputScope.tapOrLongDrag(
    onTap: () -> Unit,
    onDragStart: (Offset) -> Unit,
    onDrag: (Offset) -> Unit,
    onDragEnd: () -> Unit,
) = awaitEachGesture {
    val down = awaitFirstDown(requireUnconsumed = false)
    val ended = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { followTapOrLongDrag(down) }
    if (ended != null) {
        val up = currentEvent.changes.firstOrNull { it.id == down.id }
        if (up != null && !up.pressed && (up.position - down.position).getDistance() <= viewConfiguration.touchSlop) onTap()
        return@awaitEachGesture
    }
    onDragStart(down.position)
    try {
        drag(down.id) { change -> onDrag(change.positionChange()); change.consume() }
    } finally {
        onDragEnd()
    }
}

// Follows the pointer that went down until it lifts, disappears from the event,
// or moves beyond touch slop. Never consumes a pointer event.
internal suspend fun AwaitPointerEventScope.followTapOrLongDrag(down: PointerInputChange) {
    while (true) {
        val event = awaitPointerEvent()
        // If the pointer is missing from the event, tracking ends.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed) return
        // Slop is measured from the down position, so slow drift across events still ends
        // tracking.
        if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) return
    }
}
