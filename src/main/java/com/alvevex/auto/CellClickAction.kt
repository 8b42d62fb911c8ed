/*
 * Click callback bound to one cell's item and index, usable wherever a no-argument function is
 * expected.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableState

internal class CellClickAction(private val item: CellItem, private val byKey: Map<String, AppEntry>, private val cell: Int, private val ctx: Context, private val openGroupCell: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        // Unknown app keys launch nothing, widgets ignore clicks, and a group stores this cell's
        // index in openGroupCell.
        when (item) {
            is AppItem -> byKey[item.key]?.let { AppsRepository.launch(ctx, it) }
            is GroupItem -> openGroupCell.value = cell
            is ShortcutItem -> AppsRepository.launchUri(ctx, item.uri)
            is WidgetItem -> {}
        }
    }
}
