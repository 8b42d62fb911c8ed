/*
 * Layout callback that writes the node's top-left position in root coordinates into origin,
 * overwriting it each time it runs.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

internal class OriginCapture(private val origin: MutableState<Offset>) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) { origin.value = coordinates.positionInRoot() }
}
