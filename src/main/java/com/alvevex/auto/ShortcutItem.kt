/*
 * A CellItem variant holding a label and a URI kept as a string.
 */
package com.alvevex.auto

data class ShortcutItem (val label: String, val uri: String) : CellItem
