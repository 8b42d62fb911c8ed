package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableState

/** A group popover row: launch the app and close the popover. */
internal class LaunchAppAndCloseGroup(
    private val ctx: Context,
    private val openGroupCell: MutableState<Int?>,
) : (AppEntry) -> Unit {
    override fun invoke(app: AppEntry) {
        // The popover closes only after launch returns, so a throw leaves it open.
        AppsRepository.launch(ctx, app)
        openGroupCell.value = null
    }
}
