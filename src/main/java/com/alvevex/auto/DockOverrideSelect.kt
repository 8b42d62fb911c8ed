/*
 * A picker callback that assigns the chosen app's key to one dock slot, saves all overrides
 * through DockStore, then closes the picker.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class DockOverrideSelect(
    private val dockOverrides: SnapshotStateMap<Int, String>,
    private val slot: Int,
    private val ctx: Context,
    private val pickerSlot: MutableState<Int?>,
) : (AppEntry) -> Unit {
    override fun invoke(entry: AppEntry) {
        // Setting by index replaces any override already stored for this slot.
        dockOverrides[slot] = entry.key
        DockStore.save(ctx, dockOverrides.toMap())
        pickerSlot.value = null
    }
}
