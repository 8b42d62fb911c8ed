package com.alvevex.auto

/**
 * Private top-level enum, so it is usable only within this file.
 */
private enum class MediaGlyph {
    PREV,
    PLAY,
    PAUSE,
    NEXT
}
