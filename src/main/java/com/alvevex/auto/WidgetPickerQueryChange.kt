/*
 * Text-change callback that writes each new query string into the shared state.
 */
package com.alvevex.auto

import androidx.compose.runtime.MutableState

internal class WidgetPickerQueryChange(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        query.value = text
    }
}
