/*
 * Replaces the folder at a fixed index with a renamed copy and saves the folder list.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList

class RenameFolder(
    private val drawerFolders: SnapshotStateList<DrawerFolder>,
    private val idx: Int,
    private val folder: DrawerFolder,
    private val ctx: Context
) : (String) -> Unit {
    override fun invoke(newName: String) {
        // The name is trimmed and a blank one keeps the old name, e.g. "  " leaves "Work"; keys
        // come from the captured folder, not from the list's current element.
        drawerFolders[idx] = DrawerFolder(newName.trim().ifBlank { folder.name }, folder.keys.toMutableList())
        persistDrawer(ctx, drawerFolders)
    }
}
