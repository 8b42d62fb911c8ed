/*
 * Removes one key from the folder at a fixed index; a folder left empty is deleted and its view
 * closed, otherwise it is replaced with a fresh copy, and the folder list is saved either way.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class RemoveFolderKey(
    private val drawerFolders: SnapshotStateList<DrawerFolder>,
    private val idx: Int,
    private val openFolder: MutableState<Int?>,
    private val ctx: Context
) : (String) -> Unit {
    override fun invoke(key: String) {
        val folder = drawerFolders[idx]
        // remove drops only the first matching key and changes nothing if the key is absent.
        folder.keys.remove(key)
        if (folder.keys.isEmpty()) {
            drawerFolders.removeAt(idx)
            openFolder.value = null
        } else {
            // Replacing the element with a new DrawerFolder registers a change on the snapshot
            // list itself.
            drawerFolders[idx] = DrawerFolder(folder.name, folder.keys.toMutableList())
        }
        persistDrawer(ctx, drawerFolders)
    }
}
