/*
 * Defines the launcher's shared look: colour parsing, text styles, the dark and light skins, and
 * the pill button and modal card built on them. skinFor picks the palette, and the launcher root
 * provides it through LocalSkin. accentText, LcarsButton and LcarsModal read the skin back from
 * there. lcarsPress supplies the dimming tap feedback used by the button and other tappable rows.
 */
package com.alvevex.auto

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** Colour of a fixed "#RRGGBB" hex, such as the Lcars constants. */
internal fun lc(hex: String): Color = Color(android.graphics.Color.parseColor(hex))

/** Colour of a hex from the server; an unparsable one gives the fallback. */
internal fun hexColor(hex: String, fallback: Color): Color = runCatching { lc(hex) }.getOrDefault(fallback)

/** Readable text colour on a tile of the given fill. */
internal fun onTile(bg: Color): Color = if (bg.luminance() > 0.3f) Color.Black else Color.White

/**
 * Corners at 50% of the shorter side make both ends fully round.
 */
internal val Pill = RoundedCornerShape(50)

/**
 * Label style for headings and buttons; LcarsMeta below it is the lighter, tighter-spaced style
 * for secondary lines.
 */
internal val LcarsLabel = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Bold, letterSpacing = 0.08.em)
internal val LcarsMeta = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Medium, letterSpacing = 0.04.em)
internal val BodyStyle = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Normal)

/**
 * The dark flag stored in the skin lets readers such as accentText tell the two themes apart.
 */
internal fun skinFor(dark: Boolean): Skin = if (dark) Skin(
    bg = lc(Lcars.BLACK), panel = lc("#15120F"), card = lc("#221D19"),
    text = lc(Lcars.INK), muted = lc("#B8B0A2"), secondary = lc("#9A9184"),
    faint = lc("#2E2823"), border = lc("#3A332D"), borderStrong = lc(Lcars.DIM), dark = true,
    accent = lc(Lcars.ORANGE), textCaption = lc("#9A9184"),
) else Skin(
    bg = lc(Lcars.INK), panel = lc("#E9E3D6"), card = lc("#FFFFFF"),
    text = lc("#1C1917"), muted = lc("#57534E"), secondary = lc("#6B6459"),
    faint = lc("#DDD6C8"), border = lc("#CFC7B8"), borderStrong = lc("#A8A29E"), dark = false,
    accent = lc("#B45309"), textCaption = lc("#6B6459"),
)

/** The skin of the current theme, provided by the launcher root. */
internal val LocalSkin = compositionLocalOf { skinFor(true) }

/** An accent hex as text colour, darkened on the light theme to stay readable. */
@Composable
internal fun accentText(hex: String): Color {
    val skin = LocalSkin.current
    // A hex that cannot be parsed falls back to the skin's accent before any darkening.
    val c = hexColor(hex, skin.accent)
    // On the light theme the colour is mixed 40% toward black, so a bright accent stays readable
    // on the light background.
    return if (skin.dark) c else lerp(c, Color.Black, 0.4f)
}

/** Tap handling with the LCARS press feedback: the surface dims while it is held. */
internal fun Modifier.lcarsPress(onClick: () -> Unit): Modifier = composed {
    // composed gives each modified element its own interaction source and animation.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Holding fades the element to 55% alpha over 90 ms, and releasing fades it back. Because
    // indication is null, this fade is the only press feedback.
    val alpha = animateFloatAsState(if (pressed) 0.55f else 1f, tween(90), label = "press")
    // The layer block is remembered per animation state object, so it is not rebuilt on each
    // frame.
    graphicsLayer(remember(alpha) { LcarsPressGraphicsLayer(alpha) })
        .clickable(interactionSource = source, indication = null, onClick = onClick)
}

/** A pill-shaped LCARS button. */
@Composable
internal fun LcarsButton(text: String, color: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clip comes before background and lcarsPress, so both the fill and the pressed area follow
    // the pill. Padding comes last, so it lies inside the tappable area.
    Box(modifier.clip(Pill).background(color).lcarsPress(onClick).padding(horizontal = 14.dp, vertical = 9.dp), contentAlignment = Alignment.Center) {
        // The text colour follows the fill: a fill with luminance above 0.3, such as white at 1.0,
        // gets black text, and darker fills get white.
        Text(text, color = onTile(color), fontSize = 13.sp, maxLines = 1, style = LcarsLabel)
    }
}

/** A card over a dimmed screen; a tap outside the card closes it. */
@Composable
internal fun LcarsModal(onClose: () -> Unit, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val skin = LocalSkin.current
    // A tap anywhere on the scrim closes the modal. pointerInput is keyed on onClose, so a
    // different handler restarts the gesture detector.
    Box(
        modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).pointerInput(onClose) { detectTapGestures { onClose() } },
        contentAlignment = Alignment.Center,
    ) {
        // The card's empty tap detector consumes taps on the card, so they never reach the scrim's
        // close handler.
        Column(
            Modifier.fillMaxWidth(0.9f).clip(RoundedCornerShape(20.dp)).background(skin.panel)
                .pointerInput(Unit) { detectTapGestures { } }.padding(16.dp),
            content = content,
        )
    }
}
