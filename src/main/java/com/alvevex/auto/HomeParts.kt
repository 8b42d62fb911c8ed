/*
 * Home-screen pieces: app, shortcut and folder tiles that share one icon-over-label layout, the
 * clock header, the tasks panel, a hosted widget frame, the apps bar, a five-slot dock and a media
 * header. Each piece draws from its parameters and reports taps through callbacks, apart from the
 * dock, which launches apps itself. The media header holds its own state: a DisposableEffect
 * registers for active media sessions, binds a callback to the first one, and returns
 * ActiveMediaDisposable for cleanup when the header leaves composition.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package com.alvevex.auto

import android.appwidget.AppWidgetHost
import android.content.ComponentName
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The icon is 48 dp with 14 dp rounded corners, the same size as the shortcut and folder tiles.
 */
@Composable
internal fun AppTile(entry: AppEntry) {
    Tile(entry.label) { Image(entry.icon, entry.label, Modifier.size(48.dp).clip(RoundedCornerShape(14.dp))) }
}

@Composable
internal fun ShortcutTile(item: ShortcutItem) {
    val ctx = LocalContext.current
    // The icon is looked up once per uri. A null icon draws a plain filled square of the same size
    // and shape.
    val icon = remember(item.uri) { AppsRepository.iconForUri(ctx, item.uri) }
    Tile(item.label) {
        if (icon != null) Image(icon, item.label, Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)))
        else Box(Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(lc(Lcars.BLUE)))
    }
}

/** A group or drawer folder: the first four icons in a 2 × 2 square, and its name. */
@Composable
internal fun FolderTile(group: GroupItem, byKey: Map<String, AppEntry>) {
    val skin = LocalSkin.current
    Tile(group.name) {
        Column(Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(skin.faint).padding(3.dp)) {
            for (r in 0..1) Row {
                for (c in 0..1) {
                    // Row r, column c takes key r*2+c: the bottom-left square shows key 2. A
                    // missing key or an unknown app leaves a spacer, so the square keeps its 2 × 2
                    // shape; two 21 dp cells plus 3 dp padding each side make the 48 dp square.
                    val e = group.keys.getOrNull(r * 2 + c)?.let { byKey[it] }
                    if (e != null) Image(e.icon, null, Modifier.size(21.dp).padding(1.dp)) else Spacer(Modifier.size(21.dp))
                }
            }
        }
    }
}

@Composable
private fun Tile(label: String, icon: @Composable () -> Unit) {
    Column(Modifier.padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The label is cut to one line with an ellipsis, so tiles keep one height.
        icon()
        Text(label, color = LocalSkin.current.text, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, style = BodyStyle)
    }
}

@Composable
internal fun LcarsClockHeader(now: Long, dark: Boolean, onTap: () -> Unit, onLongTap: () -> Unit) {
    val skin = LocalSkin.current
    // The year and the day of the year of now go to Lcars.stardate.
    val cal = Calendar.getInstance().apply { timeInMillis = now }
    val date = SimpleDateFormat("EEE d. MMM", Locale.getDefault()).format(Date(now)).uppercase()
    // The whole row takes the tap and the long press, not just the time.
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onTap, onLongClick = onLongTap).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(12.dp).height(64.dp).clip(Pill).background(lc(Lcars.ORANGE)))
        Spacer(Modifier.width(12.dp))
        Column {
            // In dark mode the time takes a colour of its own instead of skin.text.
            Text(
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(now)),
                color = if (dark) lc(Lcars.PEACH) else skin.text, fontSize = 52.sp, style = LcarsLabel,
            )
            Text(
                "$date · ${Lcars.stardate(cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR))}",
                color = skin.secondary, fontSize = 12.sp, style = LcarsMeta,
            )
        }
    }
}

/** The next tasks from the server, or from the cache with the OFFLINE mark. */
@Composable
internal fun GarravanPanel(tasks: List<GarravanTask>, offline: Boolean, modifier: Modifier, onTask: (GarravanTask) -> Unit) {
    val skin = LocalSkin.current
    // The caller's modifier comes first, so its size or weight applies before this padding and
    // clip.
    Column(modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp).clip(RoundedCornerShape(18.dp)).background(skin.panel).padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("ZADACI", color = skin.accent, fontSize = 13.sp, style = LcarsLabel, modifier = Modifier.weight(1f))
            if (offline) Text("OFFLINE", color = lc(Lcars.RED), fontSize = 11.sp, style = LcarsLabel)
        }
        if (tasks.isEmpty()) Text("NEMA ZADATAKA", color = skin.muted, fontSize = 12.sp, style = LcarsMeta, modifier = Modifier.padding(top = 8.dp))
        // The list takes the height left in the panel under the header and the empty note.
        LazyColumn(Modifier.weight(1f)) {
            items(
                tasks.size,
                key = GarravanPanelKey(GarravanTaskIdSelector, tasks),
                contentType = GarravanPanelContentType(GarravanPanelNullKey, tasks),
            ) { i ->
                val t = tasks[i]
                Row(
                    Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(12.dp)).background(skin.card)
                        .lcarsPress(GarravanTaskClick(onTask, t)).padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Red marks an overdue task. Priority is clamped to 1..3 arrows, so 0 shows
                    // one arrow and 5 shows three.
                    Box(Modifier.clip(RoundedCornerShape(6.dp)).background(lc(if (t.isOverdue) Lcars.RED else Lcars.LILAC)).padding(horizontal = 6.dp, vertical = 2.dp)) {
                        Text("▲".repeat(t.priority.coerceIn(1, 3)), color = lc(Lcars.BLACK), fontSize = 10.sp)
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(t.title, color = skin.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, style = BodyStyle, modifier = Modifier.weight(1f))
                    // dueLabel and dueH are joined with a space, skipping nulls. When both are
                    // null the text is empty and nothing is drawn.
                    listOfNotNull(t.dueLabel, t.dueH).joinToString(" ").takeIf { it.isNotEmpty() }?.let {
                        Text(it, color = if (t.isOverdue) lc(Lcars.RED) else skin.secondary, fontSize = 11.sp, style = LcarsMeta)
                    }
                }
            }
        }
    }
}

/** A hosted app widget, told the size it is drawn at; a long press opens the widget menu. */
@Composable
internal fun WidgetFrame(host: AppWidgetHost, item: WidgetItem, wDp: Int, hDp: Int, onMenu: () -> Unit) {
    val ctx = LocalContext.current
    // Provider info is looked up once per widget id.
    val info = remember(item.appWidgetId) { LauncherWidgets.info(ctx, item.appWidgetId) }
    // reportSize runs again whenever the id or the drawn size changes.
    LaunchedEffect(item.appWidgetId, wDp, hDp) { LauncherWidgets.reportSize(ctx, item.appWidgetId, wDp, hDp) }
    Box(
        Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp))
            .semantics { contentDescription = info?.let { LauncherWidgets.label(ctx.packageManager, it) } ?: "Widget" }
            .combinedClickable(onClick = NoOpAction, onLongClick = onMenu),
    ) {
        AndroidView(
            factory = { c -> host.createView(c, item.appWidgetId, info).apply { setOnLongClickListener { onMenu(); true } } },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

@Composable
internal fun AppsBar(onClick: () -> Unit) {
    // The button spans the full width with the same side inset as the clock header.
    LcarsButton("APLIKACIJE", lc(Lcars.ORANGE), onClick, Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp))
}

/**
 * Five slots: a slot's override (an app key) wins over DockApps' default for it. A tap launches,
 * a long press hands the slot to the dock picker.
 */
@Composable
internal fun Dock(entries: List<DockEntry>, overrides: Map<Int, String>, byKey: Map<String, AppEntry>, onSlotLongPress: (Int) -> Unit) {
    val ctx = LocalContext.current
    val skin = LocalSkin.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp)) {
        // Slots are 0 to 4. An override wins only when its key is in byKey; otherwise the
        // DockEntry at that index is used. With overrides {2: k} and k installed, slot 2 shows k
        // and the rest show their entries.
        repeat(5) { slot ->
            val app = overrides[slot]?.let { byKey[it] }
            val entry = entries.getOrNull(slot)
            Box(
                Modifier.weight(1f).height(56.dp).combinedClickable(onLongClick = { onSlotLongPress(slot) }) {
                    // Launching an entry's intent is wrapped in runCatching, so a failing start is
                    // ignored.
                    if (app != null) AppsRepository.launch(ctx, app) else entry?.let { runCatching { ctx.startActivity(it.intent) } }
                },
                contentAlignment = Alignment.Center,
            ) {
                // An empty slot shows "+"; its long press still reaches the picker.
                when {
                    app != null -> Image(app.icon, app.label, Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)))
                    entry != null -> Image(entry.icon, entry.label, Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)))
                    else -> Text("+", color = skin.muted, fontSize = 20.sp)
                }
            }
        }
    }
}

/** The playing media session's title with previous / play-pause / next; hidden when nothing plays. */
@Composable
internal fun MediaHeader(modifier: Modifier) {
    val ctx = LocalContext.current
    val skin = LocalSkin.current
    // These three states are written by the session callback and the bind step, and read for
    // drawing and transport controls.
    val title = remember { mutableStateOf<String?>(null) }
    val playing = remember { mutableStateOf(false) }
    val controller = remember { mutableStateOf<MediaController?>(null) }
    DisposableEffect(Unit) {
        val sessionManager = ctx.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        val cb = ActiveMediaCallback(title, playing)
        // Shared by bind and the disposable, so each knows which controller the callback is
        // registered on.
        val bound = Ref.ObjectRef<MediaController?>()
        // Follows the first active session: the callback moves to it and the header shows its state.
        val bind = { sessions: List<MediaController>? ->
            bound.element?.unregisterCallback(cb)
            val c = sessions?.firstOrNull()
            bound.element = c
            controller.value = c
            c?.registerCallback(cb)
            cb.onMetadataChanged(c?.metadata)
            cb.onPlaybackStateChanged(c?.playbackState)
        }
        // Every change in the active sessions runs bind again, moving the callback to the new
        // first session.
        val onSessions = MediaSessionManager.OnActiveSessionsChangedListener { bind(it) }
        // The notification listener component is the one the session manager checks for access.
        val listener = ComponentName(ctx, NandroidNotificationListener::class.java)
        // Without notification access the system refuses the sessions and the header stays hidden.
        try {
            sessionManager.addOnActiveSessionsChangedListener(onSessions, listener)
            // The first bind covers sessions that were already active when the header appeared.
            bind(sessionManager.getActiveSessions(listener))
        } catch (_: SecurityException) {}
        // Given everything it needs to unregister the callback and the sessions listener on
        // disposal.
        ActiveMediaDisposable(bound, cb, sessionManager, onSessions)
    }
    // With a null controller, all three transport actions do nothing.
    val c = controller.value
    val media = MediaState(
        title.value, playing.value,
        prev = { c?.transportControls?.skipToPrevious() },
        toggle = { if (playing.value) c?.transportControls?.pause() else c?.transportControls?.play() },
        next = { c?.transportControls?.skipToNext() },
    )
    // With no title, the header composes nothing.
    val t = media.title ?: return
    Row(modifier.clip(Pill).background(skin.panel).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        // weight with fill = false lets a long title shrink and ellipsize without pushing out the
        // buttons or stretching a short one.
        Text(t, color = skin.text, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, style = LcarsMeta, modifier = Modifier.weight(1f, fill = false))
        MediaButton(MediaGlyph.PREV, media.prev)
        // The toggle reads playing when clicked, so it pauses or plays according to the latest
        // state.
        MediaButton(if (media.playing) MediaGlyph.PAUSE else MediaGlyph.PLAY, media.toggle)
        MediaButton(MediaGlyph.NEXT, media.next)
    }
}

@Composable
private fun MediaButton(glyph: MediaGlyph, onClick: () -> Unit) {
    val text = when (glyph) {
        MediaGlyph.PREV -> "⏮"
        MediaGlyph.PLAY -> "▶"
        MediaGlyph.PAUSE -> "⏸"
        MediaGlyph.NEXT -> "⏭"
    }
    Text(text, color = LocalSkin.current.accent, fontSize = 18.sp, modifier = Modifier.lcarsPress(onClick).padding(8.dp))
}
