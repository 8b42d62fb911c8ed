/*
 * No-argument action that passes the preferences and the dark-flag state to toggleTheme.
 */
package com.alvevex.auto

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class ToggleThemeAction(private val prefs: SharedPreferences, private val dark: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { toggleTheme(prefs, dark) }
}
