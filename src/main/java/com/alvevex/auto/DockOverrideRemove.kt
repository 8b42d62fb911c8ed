/*
 * A click callback that clears one dock slot's override: it removes that slot's entry, saves the
 * remaining overrides through DockStore, then closes the picker.
 */
package com.alvevex.auto

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class DockOverrideRemove(
    private val dockOverrides: SnapshotStateMap<Int, String>,
    private val slot: Int,
    private val ctx: Context,
    private val pickerSlot: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        removeOverride()
    }

    private fun removeOverride() {
        dockOverrides.remove(slot)
        // toMap() saves a plain copy of the current entries, not the observable map itself.
        DockStore.save(ctx, dockOverrides.toMap())
        pickerSlot.value = null
    }
}
