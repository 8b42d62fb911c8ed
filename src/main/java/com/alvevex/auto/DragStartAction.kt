/*
 * Reports a drag start for one entry. The local start offset is shifted by the origin state read
 * at call time, so origin (100, 200) plus offset (5, 8) reports (105, 208).
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStartAction(
    private val onDragStart: (AppEntry, Offset) -> Unit,
    private val entry: AppEntry,
    private val origin: MutableState<Offset>,
) : (Offset) -> Unit {
    override fun invoke(it: Offset) = onDragStart(entry, origin.value + it)
}
