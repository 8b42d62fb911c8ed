package com.alvevex.auto

/**
 * Private top-level class, visible only in this file; title may be null.
 */
private class MediaState(
    val title: String?,
    val playing: Boolean,
    val prev: () -> Unit,
    val toggle: () -> Unit,
    val next: () -> Unit
)
