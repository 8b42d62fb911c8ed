/*
 * Zero-argument callback that delivers one fixed widget entry to onPick when invoked.
 */
package com.alvevex.auto

import android.appwidget.AppWidgetProviderInfo

internal class WidgetPickAction(
    private val onPick: (AppWidgetProviderInfo) -> Unit,
    private val info: AppWidgetProviderInfo,
) : () -> Unit {
    override fun invoke() {
        onPick(info)
    }
}
