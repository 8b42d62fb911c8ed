package com.alvevex.auto

import androidx.compose.ui.graphics.Color

/**
 * The launcher's palette for the dark or the light theme.
 */
internal data class Skin(
    val bg: Color, val panel: Color, val card: Color,
    val text: Color, val muted: Color, val secondary: Color,
    val faint: Color, val border: Color, val borderStrong: Color, val dark: Boolean,
    val accent: Color, val textCaption: Color,
)
