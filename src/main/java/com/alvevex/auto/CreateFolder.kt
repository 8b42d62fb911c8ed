/*
 * Appends a new drawer folder built from a name and a list of keys, then saves the whole folder
 * list.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList

class CreateFolder(
    private val drawerFolders: SnapshotStateList<DrawerFolder>,
    private val ctx: Context
) : (String, List<String>) -> Unit {
    override fun invoke(name: String, keys: List<String>) {
        // A blank or whitespace-only name becomes "Folder", and the keys are copied so later
        // changes to the caller's list don't reach the folder.
        drawerFolders.add(DrawerFolder(name.trim().ifBlank { "Folder" }, keys.toMutableList()))
        persistDrawer(ctx, drawerFolders)
    }
}
