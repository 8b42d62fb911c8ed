package com.alvevex.auto

/**
 * A home cell holding one app, by its AppEntry.key. HomeLayoutStore saves it with type "app".
 */
data class AppItem(val key: String) : CellItem
