/*
 * Closes the drawer by setting the shared drawer-open flag to false whenever invoked.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

class CloseDrawer(private val drawerOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { drawerOpen.value = false }
}
