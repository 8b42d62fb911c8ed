/*
 * Hides the drawer search by setting its shown state to false.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

class LauncherRootHideDrawerSearch(
    private val showDrawerSearch: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() { setDrawerSearchShown(showDrawerSearch, false) }
}
