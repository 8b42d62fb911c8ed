/*
 * Renders one folder cell of a lazy grid. It takes the folder at the given index and shows its
 * name and keys as a tile, resolving keys through the key map. A press reports that index to the
 * open callback.
 */
package com.alvevex.auto

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class FolderGridItem(
    private val folders: List<DrawerFolder>,
    private val onOpenFolder: (Int) -> Unit,
    private val byKey: Map<String, AppEntry>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, idx: Int) {
        // The index must lie within folders, or the lookup throws.
        val fd = folders[idx]
        Box(modifier = Modifier.lcarsPress { onOpenFolder(idx) }) {
            FolderTile(GroupItem(fd.name, fd.keys), byKey)
        }
    }
}
