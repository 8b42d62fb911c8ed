/*
 * Binds one app key to the removal callback, which is called with that key on each invocation.
 */
package com.alvevex.auto

internal class RemoveAppAction(
    private val onRemoveApp: (String) -> Unit,
    private val k: String,
) : () -> Unit {
    override fun invoke() {
        onRemoveApp(k)
    }
}
