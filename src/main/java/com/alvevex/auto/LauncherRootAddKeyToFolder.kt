/*
 * Adds an app key to the drawer folder at a fixed index, ignoring keys it already holds, then
 * persists all folders.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList

class LauncherRootAddKeyToFolder(
    private val drawerFolders: SnapshotStateList<DrawerFolder>,
    private val idx: Int, private val ctx: Context
) : Function1<String, Unit> {
    override fun invoke(key: String) {
        val folder = drawerFolders[idx]
        if (!folder.keys.contains(key)) {
            folder.keys.add(key)
            // Storing a new DrawerFolder with a copied key list replaces the list element, which
            // SnapshotStateList reports as a change.
            drawerFolders[idx] = DrawerFolder(folder.name, folder.keys.toMutableList())
            persistDrawer(ctx, drawerFolders)
        }
    }
}
