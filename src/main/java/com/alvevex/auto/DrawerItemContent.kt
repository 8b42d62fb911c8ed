/*
 * Draws one app-drawer grid cell per index. The index picks a key from items, the key picks an
 * AppEntry from byKey, and the cell shows that entry as an AppTile whose tap and long-press go to
 * onLaunch and onRemoveApp.
 */
package com.alvevex.auto

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class DrawerItemContent(
    private val items: List<String>,
    private val byKey: Map<String, AppEntry>,
    private val onRemoveApp: (String) -> Unit,
    private val onLaunch: (AppEntry) -> Unit,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val k = items[index]
        // A key with no entry in byKey draws nothing, so that cell stays empty instead of failing.
        val entry = byKey[k] ?: return
        // Kept across recompositions per key and callback, and rebuilt only when either one
        // changes.
        val onLongClick = remember(k, onRemoveApp) { RemoveAppAction(onRemoveApp, k) }
        val onClick = LaunchAppAction(onLaunch, entry)

        Box(
            // Long press removes the app, tap launches it.
            modifier = Modifier.combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick,
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            AppTile(entry = entry)
        }
    }
}
