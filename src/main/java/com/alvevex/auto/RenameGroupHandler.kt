package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Renames the group in the given layout cell (a blank name keeps the old one) and saves the layout. */
internal class RenameGroupHandler(
    private val layout: SnapshotStateMap<Int, CellItem>,
    private val cell: Int,
    private val ctx: Context,
) : (String) -> Unit {
    override fun invoke(newName: String) {
        // An empty cell or a non-group item leaves everything unchanged and unsaved.
        val g = layout[cell] as? GroupItem ?: return
        // "  Work " becomes "Work"; an all-space name keeps g.name.
        val name = newName.trim().ifBlank { g.name }
        // A new entry with a copied key list is written, not an in-place edit.
        layout[cell] = GroupItem(name, g.keys.toMutableList())
        persistLayout(ctx, layout)
    }
}
