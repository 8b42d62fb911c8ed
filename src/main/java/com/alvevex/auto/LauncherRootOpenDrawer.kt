/*
 * Opens the app drawer by setting its open state to true.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

class LauncherRootOpenDrawer(
    private val drawerOpen: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() { setDrawerOpen(drawerOpen, true) }
}
