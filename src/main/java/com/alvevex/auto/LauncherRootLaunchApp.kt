/*
 * Launches the chosen app through AppsRepository, then hides the drawer search and closes the
 * drawer.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableState

// App starten und Suche/Drawer schliessen
class LauncherRootLaunchApp(
    private val ctx: Context, private val showDrawerSearch: MutableState<Boolean>,
    private val drawerOpen: MutableState<Boolean>
) : Function1<AppEntry, Unit> {
    override fun invoke(a: AppEntry) {
        AppsRepository.launch(ctx, a)
        // The state is reset only after launch returns, so a throwing launch leaves both as they
        // were.
        setDrawerSearchShown(showDrawerSearch, false)
        setDrawerOpen(drawerOpen, false)
    }
}
