/*
 * Binds a folder index to the open callback so it can run with no arguments.
 */
package com.alvevex.auto

private class FolderOpenAction(
    private val onOpenFolder: (Int) -> Unit,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() = onOpenFolder(idx)
}
