/*
 * Starts the chosen app through AppsRepository and then closes the drawer.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableState

class LaunchApp(
    private val ctx: Context,
    private val drawerOpen: MutableState<Boolean>
) : (AppEntry) -> Unit {
    override fun invoke(it: AppEntry) {
        AppsRepository.launch(ctx, it)
        // Runs after the launch call, so the drawer closes only if launch returns normally.
        drawerOpen.value = false
    }
}
