/*
 * Shows one day of slots, starting with the cached day and replacing it with the server's when a
 * fetch parses. The server text is saved to the cache only after it parses. Layer chips add or
 * remove a layer id in a hidden set, and the slot list filters on that set; slots with no layer
 * always show. The arrow buttons only call onBack and onForward, and SlotCard draws one slot with
 * its time, calendar and done state.
 */
package com.alvevex.auto

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Today's day view: the layers as chips that show or hide their slots, and the slots as cards. It
 * shows the cached day at once and the server's when it answers; a new day loads again.
 */
@Composable
internal fun CalendarPage(now: Long, onSlot: (GarravanSlot) -> Unit, onTaskSlot: (GarravanSlot) -> Unit, onBack: () -> Unit, onForward: () -> Unit) {
    val ctx = LocalContext.current
    val skin = LocalSkin.current
    // Built again on every composition from now, but it is also the LaunchedEffect key. The fetch
    // therefore reruns only when the formatted date changes: at midnight, not on each tick of now.
    val today = SimpleDateFormat("EEEE d. MMMM", Locale.getDefault()).format(Date(now)).uppercase()
    // Read once without keys. A missing or unparsable cache gives an empty day, so the page always
    // has something to draw.
    val day = remember {
        mutableStateOf(GarravanCache.loadDay(ctx, null)?.let { runCatching { GarravanClient.parseDay(it) }.getOrNull() } ?: GarravanDay(emptyList(), emptyList()))
    }
    LaunchedEffect(today) {
        // Only the fetch runs on IO. A null or unparsable answer leaves the shown day and the
        // cache untouched.
        val raw = withContext(Dispatchers.IO) { GarravanClient.timeblocksRaw() }
        val fresh = raw?.let { runCatching { GarravanClient.parseDay(it) }.getOrNull() }
        if (fresh != null) {
            // The cache is written only after parsing succeeds, so bad server text never replaces
            // a good cached day.
            GarravanCache.saveDay(ctx, null, raw)
            day.value = fresh
        }
    }
    val layers = day.value.layers
    // At first only the primary layers show, when the day marks any.
    val hidden = remember(layers.map { it.id }) {
        mutableStateOf(if (layers.any { it.primary }) layers.filter { !it.primary }.map { it.id }.toSet() else emptySet())
    }
    // A slot with a null layerId is never filtered out.
    val slots = day.value.slots.filter { it.layerId == null || it.layerId !in hidden.value }
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LcarsButton("‹", skin.accent, onBack)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(CalView.DAY.label, color = skin.accent, fontSize = 13.sp, style = LcarsLabel)
                Text(today, color = skin.text, fontSize = 18.sp, style = LcarsLabel)
            }
            LcarsButton("›", skin.accent, onForward)
        }
        LazyRow(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(
                layers.size,
            ) { i ->
                DayViewLayerItem(layers, hidden.value, skin) { l ->
                    hidden.value = if (l.id in hidden.value) hidden.value - l.id else hidden.value + l.id
                }(this, i)
            }
        }
        // The empty note appears above the still-composed, empty list.
        if (slots.isEmpty()) Text("NEMA TERMINA", color = skin.muted, fontSize = 12.sp, style = LcarsMeta)
        LazyColumn(Modifier.weight(1f)) {
            items(
                slots.size,
                contentType = DayViewSlotContentType(DayViewSlotNullKey, slots),
            ) { i -> DayViewSlotItem(slots, skin, onTaskSlot, onSlot)(this, i) }
        }
    }
}

@Composable
internal fun SlotCard(slot: GarravanSlot, skin: Skin, onClick: () -> Unit) {
    // Past slots draw at 60% alpha and the current slot on the card colour. Clip comes before the
    // background and the press, so both follow the rounded shape; the inner padding sits inside
    // the pressable area.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).alpha(if (slot.isPast) 0.6f else 1f).clip(RoundedCornerShape(14.dp))
            .background(if (slot.isNow) skin.card else skin.panel).lcarsPress(onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(6.dp).height(38.dp).clip(Pill).background(hexColor(slot.color ?: "", skin.accent)))
        Spacer(Modifier.width(10.dp))
        Column {
            // The calendar part is added only when it is non-null: "09:00–10:00 · Work", else just
            // the range.
            Text("${slot.start}–${slot.end}" + (slot.calendar?.let { " · $it" } ?: ""), color = skin.secondary, fontSize = 11.sp, style = LcarsMeta)
            // Done slots are struck through.
            Text(
                slot.title, color = skin.text, fontSize = 15.sp, style = BodyStyle,
                textDecoration = if (slot.done) TextDecoration.LineThrough else null,
            )
        }
    }
}
