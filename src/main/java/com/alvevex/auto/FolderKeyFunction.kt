/*
 * Builds a grid key from a folder index, so index 2 gives folder_2.
 */
package com.alvevex.auto

internal object FolderKeyFunction : (Int) -> String {
    override fun invoke(i: Int) = "folder_$i"
}
