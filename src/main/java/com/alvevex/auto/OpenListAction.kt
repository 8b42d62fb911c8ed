/*
 * Stores this list in openListState when invoked. Calling it again writes the same list.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

internal class OpenListAction(
    private val list: GarravanList,
    private val openListState: MutableState<GarravanList?>,
) : () -> Unit {
    override fun invoke() {
        openListState.value = list
    }
}
