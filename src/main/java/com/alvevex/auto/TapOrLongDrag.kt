package com.alvevex.auto

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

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
