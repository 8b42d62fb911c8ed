package com.alvevex.auto

import androidx.compose.runtime.Composable

/**
 * Holds the launcher root composable as one shared lambda instance.
 */
internal object LauncherRootContent {
    // Root content of the launcher.
    val content: @Composable () -> Unit = { LauncherRoot() }
}
