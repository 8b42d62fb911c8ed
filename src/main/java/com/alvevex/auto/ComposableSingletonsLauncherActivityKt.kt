package com.alvevex.auto

import androidx.compose.runtime.Composable

/**
 * Holds the launcher root composable as one shared lambda instance.
 */
internal object ComposableSingletonsLauncherActivityKt {
    // Root content of the launcher.
    val lambda1: @Composable () -> Unit = { LauncherRoot() }
}
