/*
 * Opens the widget menu for a fixed cell by storing that cell index.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

class LauncherRootWidgetMenuOpener(
    private val cell: Int, private val widgetMenuCell: MutableState<Int?>
) : Function0<Unit> {
    override fun invoke() { setWidgetMenuCell(widgetMenuCell, cell) }
}
