/*
 * Shows the drawer search by setting its shared visibility flag to true.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

class OpenDrawerSearch(private val showDrawerSearch: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showDrawerSearch.value = true }
}
