/*
 * Shows one page that switches between an index of lists and the items of a single list, depending
 * on the openList state held in ListsPage. The index is filled once on an IO dispatcher by
 * ListsLoader. Opening a list loads its items with reloadListDetail, and adding an item launches a
 * coroutine that adds and then reloads. ListItemRow draws one item and wires toggle and delete
 * only when editable is set.
 */
package com.alvevex.auto

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The lists index (server, else cache); a list opens in place with its items. */
@Composable
internal fun ListsPage(onOpenGarravan: () -> Unit) {
    val ctx = LocalContext.current
    val lists = remember { mutableStateOf(emptyList<GarravanList>()) }
    val openList = remember { mutableStateOf<GarravanList?>(null) }
    // Loading runs once per composition of the page on Dispatchers.IO. The index stays empty until
    // ListsLoader writes to lists.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO, ListsLoader(ctx, lists)) }
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).padding(12.dp)) {
        val list = openList.value
        // A non-null openList replaces the index with that list's detail, and the back button
        // clears it again.
        if (list != null) ListDetail(list, openList) else ListsIndex(lists.value, openList, onOpenGarravan)
    }
}

@Composable
private fun ListsIndex(ls: List<GarravanList>, openList: MutableState<GarravanList?>, onOpenGarravan: () -> Unit) {
    val skin = LocalSkin.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The title takes the remaining width, so the OTVORI button stays at the right edge.
        Text("LISTE", color = skin.accent, fontSize = 18.sp, style = LcarsLabel, modifier = Modifier.weight(1f))
        LcarsButton("OTVORI", skin.accent, onOpenGarravan)
    }
    LazyColumn(Modifier.padding(top = 10.dp)) {
        // Rows are addressed by index into ls, with keys and content types built from each list.
        items(ls.size, key = ListsItemsKey(ListIdSelector, ls), contentType = ListsItemsContentType(ListsItemsKeyNull, ls)) { i ->
            val l = ls[i]
            Row(
                Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(14.dp)).background(skin.card)
                    .lcarsPress(OpenListAction(l, openList)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(l.name, color = skin.text, fontSize = 15.sp, style = BodyStyle, modifier = Modifier.weight(1f))
                // The counts are shown as open over items, for example 3/7.
                Text("${l.open}/${l.items}", color = skin.secondary, fontSize = 12.sp, style = LcarsMeta)
            }
        }
    }
}

@Composable
private fun ListDetail(list: GarravanList, openList: MutableState<GarravanList?>) {
    val ctx = LocalContext.current
    val skin = LocalSkin.current
    val scope = rememberCoroutineScope()
    // Items and the draft text are keyed on list.id, so opening another list starts empty until
    // reloadListDetail fills it.
    val items = remember(list.id) { mutableStateOf(emptyList<GarravanItem>()) }
    val text = remember(list.id) { mutableStateOf("") }
    // The load restarts when list.id changes, and leaving the detail cancels a load that is still
    // running.
    LaunchedEffect(list.id) { reloadListDetail(list, ctx, items) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Clearing openList sends ListsPage back to the index.
        LcarsButton("‹", skin.accent, { openList.value = null })
        Text(list.name, color = skin.text, fontSize = 18.sp, style = LcarsLabel, modifier = Modifier.padding(start = 12.dp))
    }
    Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(text.value, { text.value = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("Nova stavka") })
        Spacer(Modifier.width(8.dp))
        LcarsButton("DODAJ", skin.accent, {
            val t = text.value
            // Blank input is ignored. The field is cleared before the coroutine starts, so a quick
            // second tap sees empty text and adds nothing.
            if (t.isNotBlank()) {
                text.value = ""
                scope.launch { ItemAddAndReload(list, t, ctx, items).addAndReload() }
            }
        })
    }
    // Rows read the snapshot cur taken in this composition. The items holder is passed down with
    // them so a reload can be written back.
    val cur = items.value
    LazyColumn {
        items(
            cur.size,
            key = ListDetailItemsKey(ItemIdSelector, cur),
            contentType = ListDetailItemsContentType(ListDetailItemsKeyNull, cur),
        ) { i -> ListDetailItemRowContent(cur, skin, cur, scope, items, list, ctx)(this, i) }
    }
}

@Composable
internal fun ListItemRow(item: GarravanItem, skin: Skin, editable: Boolean, onToggle: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(12.dp)).background(skin.card).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The status circle is tappable only when editable. A done item shows a check on green,
        // and an open one shows a ring on the faint fill.
        Box(
            Modifier.size(26.dp).clip(Pill).background(if (item.done) lc(Lcars.GREEN) else skin.faint)
                .then(if (editable) Modifier.lcarsPress(onToggle) else Modifier),
            contentAlignment = Alignment.Center,
        ) { Text(if (item.done) "✓" else "○", color = if (item.done) lc(Lcars.BLACK) else skin.muted, fontSize = 13.sp) }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Done items are muted and struck through.
            Text(
                item.text, color = if (item.done) skin.muted else skin.text, fontSize = 15.sp, style = BodyStyle,
                textDecoration = if (item.done) TextDecoration.LineThrough else null,
            )
            // qty and note are joined with a separator, and nulls are skipped. With both null the
            // meta line is left out; qty 2 with no note shows just 2.
            listOfNotNull(item.qty, item.note).joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
                Text(it, color = skin.secondary, fontSize = 11.sp, style = LcarsMeta)
            }
        }
        // The delete mark is offered only when editable.
        if (editable) Text("✕", color = lc(Lcars.RED), fontSize = 16.sp, modifier = Modifier.lcarsPress(onDelete).padding(6.dp))
    }
}
