/*
 * Records the latest bounds of the remove area in shared state, which ResolveDrop hands on to
 * resolveDrop.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

class RemoveBoundsUpdate(private val removeBounds: MutableState<Rect>) : (Rect) -> Unit {
    override fun invoke(it: Rect) {
        removeBounds.value = it
    }
}
