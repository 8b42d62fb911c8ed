/*
 * Maps an app entry to its key string, for use wherever an item key is required.
 */
package com.alvevex.auto

internal object AppEntryKey : (AppEntry) -> String {
    override fun invoke(it: AppEntry) = it.key
}
