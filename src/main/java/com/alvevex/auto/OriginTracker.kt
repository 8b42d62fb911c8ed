/*
 * Writes the layout's position in root coordinates into the shared origin state on every call, so
 * later readers of that state see the latest position.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

private class OriginTracker(private val origin: MutableState<Offset>) : (LayoutCoordinates) -> Unit {
    override fun invoke(it: LayoutCoordinates) { origin.value = it.positionInRoot() }
}
