/*
 * Closes the widget menu by setting the open menu cell to null.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

class LauncherRootCloseWidgetMenu(
    private val widgetMenuCell: MutableState<Int?>
) : Function0<Unit> {
    override fun invoke() { setWidgetMenuCell(widgetMenuCell, null) }
}
