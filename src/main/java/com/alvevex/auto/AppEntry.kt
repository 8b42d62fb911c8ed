/*
 * Holds one launchable activity with its icon; key joins package and class into one identifier.
 */
package com.alvevex.auto

import androidx.compose.ui.graphics.ImageBitmap

data class AppEntry(
    val packageName: String,
    val className: String,
    val label: String,
    val icon: ImageBitmap
) { val key: String get() = "$packageName/$className" }
