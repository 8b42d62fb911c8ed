package com.alvevex.auto

import androidx.compose.ui.graphics.Color

/**
 * Private, so this palette type is usable only within this file.
 */
private data class Skin(
    val bg: Color, val panel: Color, val card: Color,
    val text: Color, val muted: Color, val secondary: Color,
    val faint: Color, val border: Color, val borderStrong: Color, val dark: Boolean
)
