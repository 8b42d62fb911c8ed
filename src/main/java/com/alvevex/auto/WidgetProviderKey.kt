/*
 * Keys a widget by its provider component name in short flattened form.
 */
package com.alvevex.auto

import android.appwidget.AppWidgetProviderInfo

internal object WidgetProviderKey : (AppWidgetProviderInfo) -> String {
    override fun invoke(it: AppWidgetProviderInfo): String = it.provider.flattenToShortString()
}
