package com.alvevex.auto

/**
 * One shared instance that ignores every call made to it.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() { }
}
