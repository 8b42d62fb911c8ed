/*
 * Binds one app entry to the launch callback, so invoking it launches that entry.
 */
package com.alvevex.auto

internal class LaunchAppAction(
    private val onLaunch: (AppEntry) -> Unit,
    private val entry: AppEntry,
) : () -> Unit {
    override fun invoke() {
        onLaunch(entry)
    }
}
