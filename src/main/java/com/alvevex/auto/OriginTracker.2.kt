package com.alvevex.auto

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

// Stores the laid-out position in root coordinates.
private class OriginTracker(private val originState: MutableState<Offset>) : (LayoutCoordinates) -> Unit {
    /**
     * Overwritten on every placement, so the state holds the latest root position.
     */
    override fun invoke(it: LayoutCoordinates) { originState.value = it.positionInRoot() }
}
