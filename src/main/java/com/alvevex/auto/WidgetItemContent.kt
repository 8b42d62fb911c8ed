/*
 * Draws one row of a widget list from an index into the held provider list. It looks up the
 * widget's label, owning app name and default span, loads a preview bitmap, and lays them out as a
 * card. The card hands that same provider entry to onPick through WidgetPickAction. All colors
 * come from the skin passed in.
 */
package com.alvevex.auto

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

internal class WidgetItemContent(
    private val items: List<AppWidgetProviderInfo>,
    private val ctx: Context,
    private val skin: Skin,
    private val density: Int,
    private val onPick: (AppWidgetProviderInfo) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException for an index outside items, so the caller's item count
        // must match this list.
        val info = items[index]
        val label = LauncherWidgets.label(ctx.packageManager, info)
        val appName = LauncherWidgets.appLabel(ctx, info)
        val span = LauncherWidgets.defaultSpan(info, 5)
        // Preview image of the widget, falling back to its icon; null if neither loads
        val preview = remember(info.provider) {
            // Any exception while loading or converting is swallowed and yields null, which
            // selects the placeholder box below. The drawable is rendered at 144×144 and shown at
            // 42dp. Keying remember on provider builds the bitmap once per widget, and rebuilds it
            // if another provider lands at this index.
            runCatching {
                (info.loadPreviewImage(ctx, density)
                    ?: info.loadIcon(ctx, density))?.toBitmap(144, 144)?.asImageBitmap()
            }.getOrNull()
        }
        // Order matters here. The vertical gap sits outside the clip so it stays uncolored, and
        // the clip precedes the background so the card color gets rounded corners. The 10dp inner
        // padding comes last, so the area given to lcarsPress spans the whole card.
        var modifier = Modifier.fillMaxWidth()
        modifier = modifier.padding(vertical = 3.dp)
        modifier = modifier.clip(RoundedCornerShape(14.dp))
        modifier = modifier.background(skin.card)
        modifier = modifier.lcarsPress(WidgetPickAction(onPick, info))
        modifier = modifier.padding(10.dp)
        Row(
            modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (preview != null) {
                Image(
                    preview, label, Modifier.size(42.dp).clip(
                        RoundedCornerShape(10.dp)
                    )
                )
            } else {
                // Same size and corners as the image, so rows line up whether or not a preview
                // loaded.
                Box(
                    Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(skin.panel)
                )
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives this column the width left after the fixed preview, spacers and span
            // label, so long names are ellipsized instead of pushing the span off the row.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    label,
                    style = BodyStyle,
                    color = skin.text,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    appName,
                    style = LcarsMeta,
                    color = skin.secondary,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Spacer(Modifier.width(8.dp))
            // Shows first×second of the span, for example Pair(4, 2) renders as 4×2.
            Text(
                "${span.first}×${span.second}",
                style = LcarsLabel.copy(fontWeight = FontWeight.Bold),
                color = accentText(Lcars.ORANGE),
                fontSize = 12.sp
            )
        }
    }
}
