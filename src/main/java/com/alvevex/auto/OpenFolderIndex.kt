/*
 * Opens a folder by storing its index in the shared open-folder state.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

class OpenFolderIndex(private val openFolder: MutableState<Int?>) : (Int) -> Unit {
    override fun invoke(i: Int) { openFolder.value = i }
}
