/*
 * Renders a grid tile for the app stored under packageName in byKey. The tile records its root
 * position on every layout. Its pointer input hands the launch callback, the three drag callbacks,
 * the entry and that position state to tapOrLongDragHandler, which turns taps and long-press drags
 * into those calls.
 */
package com.alvevex.auto

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot

@Composable
internal fun LazyGridItemScope.GroupAppItem(
    packageName: String,
    byKey: Map<String, AppEntry>,
    onLaunch: (AppEntry) -> Unit,
    onDragStart: (AppEntry, Offset) -> Unit,
    onDrag: (Offset) -> Unit,
    onDragEnd: () -> Unit,
) {
    // A package name missing from byKey emits no content, so that grid cell stays empty.
    byKey[packageName]?.let { entry ->
        val origin = remember { mutableStateOf(Offset.Zero) }
        // Keeps the tile's root position so drag start offsets can be made absolute.
        val originTracker = remember<(LayoutCoordinates) -> Unit> { { origin.value = it.positionInRoot() } }
        Box(
            modifier = Modifier
                .onGloballyPositioned(originTracker)
                .pointerInput(entry.key) {
                    // Keyed on entry.key, so the gesture handler restarts when the key changes.
                    // Passing the origin state rather than its value lets later reads see the
                    // newest position.
                    tapOrLongDragHandler(onLaunch, entry, onDragStart, origin, onDrag, onDragEnd)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // The Box only adds positioning and gestures around the tile.
            AppTile(entry)
        }
    }
}
