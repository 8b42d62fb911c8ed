/*
 * Closes whichever folder is showing by clearing the shared open-folder index to null.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

class ClearOpenFolder(private val openFolder: MutableState<Int?>) : () -> Unit {
    override fun invoke() { openFolder.value = null }
}
