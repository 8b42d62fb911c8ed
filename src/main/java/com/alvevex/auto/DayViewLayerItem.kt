/*
 * Draws one toggle chip for each layer in a lazy list. A visible layer's chip is filled with the
 * layer's own color. A hidden layer's chip shows the panel color with secondary-colored text.
 * Tapping a chip hands its layer to onToggleLayer.
 */
package com.alvevex.auto

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

internal class DayViewLayerItem(
    private val items: List<GarravanLayer>,
    private val hidden: Set<String>,
    private val skin: Skin,
    private val onToggleLayer: (GarravanLayer) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val l = items[index]
        val visible = l.id !in hidden
        // The fill fades over 180 ms whenever the layer's visibility flips, and hexColor is given
        // a fixed hex as its second argument.
        val bg by animateColorAsState(
            if (!visible) skin.panel else hexColor(l.color, lc("#0EA5E9")),
            tween(180), label = "chip",
        )
        // Only hidden chips get the 1dp pill-shaped border, which keeps them outlined against the
        // panel-colored fill.
        Box(
            Modifier.clip(Pill).background(bg).then(if (!visible) Modifier.border(1.dp, skin.border, Pill) else Modifier)
                .lcarsPress(onClick = { onToggleLayer(l) }).padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Visible text takes its color from onTile of the animated fill, so it follows the
            // background during the fade.
            Text(
                l.name,
                color = if (visible) onTile(bg) else skin.secondary,
                fontSize = 10.sp,
                maxLines = 1,
                style = LcarsMeta.copy(letterSpacing = 0.06.em)
            )
        }
    }
}
