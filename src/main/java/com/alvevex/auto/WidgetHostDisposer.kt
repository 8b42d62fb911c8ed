/*
 * Stops the AppWidgetHost listening when the effect is disposed. Any exception thrown by
 * stopListening is caught and discarded.
 */
package com.alvevex.auto

import android.appwidget.AppWidgetHost
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class WidgetHostDisposer(
    private val scope: DisposableEffectScope,
    private val host: AppWidgetHost,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { host.stopListening() }
    }
}
