/*
 * Removes the folder at a fixed index, saves the remaining folders and closes the open folder
 * view.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class DeleteFolder(
    private val drawerFolders: SnapshotStateList<DrawerFolder>,
    private val idx: Int,
    private val ctx: Context,
    private val openFolder: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        // idx is captured at construction and must still be a valid index into drawerFolders when
        // this runs.
        drawerFolders.removeAt(idx)
        persistDrawer(ctx, drawerFolders)
        openFolder.value = null
    }
}
