/*
 * A CellItem variant that references an app widget by appWidgetId, with w and h.
 */
package com.alvevex.auto

data class WidgetItem (val appWidgetId: Int, val w: Int, val h: Int) : CellItem
