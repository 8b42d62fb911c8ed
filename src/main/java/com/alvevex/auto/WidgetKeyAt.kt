/*
 * Maps a list index to the stable key computed for the widget at that index.
 */
package com.alvevex.auto

import android.appwidget.AppWidgetProviderInfo

internal class WidgetKeyAt(
    private val key: (AppWidgetProviderInfo) -> String,
    private val items: List<AppWidgetProviderInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
