/*
 * Builds the body of a widget-picker lazy list as a function object over LazyListScope. Each
 * provider in the filtered list becomes a tappable row with its icon, label and package name,
 * followed by a divider. Tapping a row hands that provider's info to onPick, the skin supplies all
 * colours, and density is passed to the icon loader.
 */
package com.alvevex.auto

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

/** The widget picker list body: one row per widget provider. */
internal class WidgetPickerItems(
    val filtered: List<AppWidgetProviderInfo>,
    val ctx: Context,
    val skin: Skin,
    val density: Int,
    val onPick: (AppWidgetProviderInfo) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Rows are keyed by the provider's flattened component name, so a row keeps its identity
        // and remembered icon when the filtered list changes. Because lazy list keys must be
        // unique, each provider may appear only once.
        scope.items(
            count = filtered.size,
            key = { i -> filtered[i].provider.flattenToString() },
        ) { i ->
            val info = filtered[i]
            // The label comes from the package manager, and the package name shown under it tells
            // apart providers that share a label.
            val label = info.loadLabel(ctx.packageManager).toString()
            val pkg = info.provider.packageName
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPick(info) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is loaded at the given density and turned into a 40x40-pixel bitmap,
                // then remembered per provider so recomposition does not reload it. It is null
                // when loadIcon returns no drawable.
                val icon = remember(info.provider) { info.loadIcon(ctx, density)?.toBitmap(40, 40)?.asImageBitmap() }
                if (icon != null) {
                    Image(
                        bitmap = icon,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)),
                    )
                } else {
                    // Without an icon, a faint accent square takes the same 40dp space, so the
                    // labels stay aligned across rows.
                    Box(
                        Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(skin.accent.copy(alpha = 0.25f)),
                    )
                }
                Spacer(Modifier.width(12.dp))
                // Weight 1 gives the text column the row's remaining width, so a long label or
                // package name is cut to one ellipsized line.
                Column(Modifier.weight(1f)) {
                    Text(
                        label,
                        color = skin.text,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        pkg,
                        color = skin.textCaption,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Each item ends with its own divider, so one also follows the last row.
            HorizontalDivider(color = skin.textCaption.copy(alpha = 0.15f))
        }
    }
}
