/*
 * Maps a list index to the content type computed for the widget at that index.
 */
package com.alvevex.auto

import android.appwidget.AppWidgetProviderInfo

internal class WidgetContentTypeAt(
    private val contentType: (AppWidgetProviderInfo) -> Any?,
    private val items: List<AppWidgetProviderInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
