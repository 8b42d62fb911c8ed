package com.alvevex.auto

import androidx.compose.runtime.MutableState

/** Closes the currently open home group popover. */
internal class CloseGroupHandler(
    private val openGroupCell: MutableState<Int?>,
) : () -> Unit {
    /**
     * Null means no popover is open; repeating this is harmless.
     */
    override fun invoke() { openGroupCell.value = null }
}
