package com.alvevex.auto

/**
 * The media header's transport glyphs.
 */
internal enum class MediaGlyph {
    PREV,
    PLAY,
    PAUSE,
    NEXT
}
