/*
 * Launches an app picked inside a drawer folder, then clears the open folder index and closes the
 * drawer.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableState

// App aus einem Drawer-Ordner starten, Ordner und Drawer schliessen.
class LauncherRootLaunchFolderApp(
    private val ctx: Context, private val openDrawerFolder: MutableState<Int?>,
    private val drawerOpen: MutableState<Boolean>
) : Function1<AppEntry, Unit> {
    override fun invoke(it: AppEntry) {
        AppsRepository.launch(ctx, it)
        // These resets run only after launch returns, so a throwing launch leaves the folder and
        // drawer open.
        setOpenDrawerFolder(openDrawerFolder, null)
        setDrawerOpen(drawerOpen, false)
    }
}
