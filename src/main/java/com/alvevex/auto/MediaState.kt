package com.alvevex.auto

/**
 * What the media header shows and does; title may be null.
 */
internal class MediaState(
    val title: String?,
    val playing: Boolean,
    val prev: () -> Unit,
    val toggle: () -> Unit,
    val next: () -> Unit
)
