/*
 * Private action that does nothing when invoked, for places needing a callback.
 */
package com.alvevex.auto

private object NoOpAction2 : () -> Unit {
    override fun invoke() { }
}
