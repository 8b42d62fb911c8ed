/*
 * Adds an entry's key to the selected list or removes it, depending on a flag captured at
 * construction.
 */
package com.alvevex.auto

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ToggleSelectionAction(
    private val sel: Boolean,
    private val selected: SnapshotStateList<String>,
    private val entry: AppEntry,
) : () -> Unit {
    override fun invoke() {
        // When sel is true, only the first matching key is removed. When it is false, the key is
        // appended even if it is already present.
        if (sel) selected.remove(entry.key) else selected.add(entry.key)
    }
}
