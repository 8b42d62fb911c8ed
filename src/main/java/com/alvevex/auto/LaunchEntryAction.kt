/*
 * Binds one entry to the launch callback as a no-argument action.
 */
package com.alvevex.auto

internal class LaunchEntryAction(
    private val onLaunch: (AppEntry) -> Unit,
    private val entry: AppEntry,
) : () -> Unit {
    override fun invoke() = onLaunch(entry)
}
