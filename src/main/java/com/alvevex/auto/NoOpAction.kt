/*
 * Action that does nothing, for places that require a callback.
 */
package com.alvevex.auto

internal object NoOpAction : () -> Unit {
    override fun invoke() { }
}
