/*
 * Wraps a remote HTTP API for tasks, day timeblocks and lists in one stateless object that shares
 * a single OkHttp client, base URL and bearer token. Each endpoint has a raw method that makes a
 * blocking call and returns the body string, or null on a non-2xx status or an exception. A parse
 * method turns that string into model objects, and a convenience method chains the two and turns
 * any failure into an empty result. Write calls report success as a Boolean or as the created
 * item. Every call uses execute(), so callers must run these methods off the main thread.
 */
package com.alvevex.auto

import android.util.Log
import com.garravan.app.BuildConfig
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Клиент garravan API (okhttp, синхронно — вызывать из IO).
 */
object GarravanClient {
    /**
     * Each catch block logs under this tag and then swallows the error, so no method here throws
     * network errors to its caller.
     */
    private const val TAG = "GarravanClient"
    /**
     * The base URL and token are read once from build config when the object first initializes,
     * and every request sends the token as a bearer Authorization header.
     */
    private val BASE = BuildConfig.GARRAVAN_URL
    private val KEY = BuildConfig.GARRAVAN_TOKEN

    /**
     * One client is reused by all calls so its connection pool is shared. Connect and read each
     * give up after 15 seconds, and the resulting exception is caught by the calling method.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Сырой JSON /tasks. */
    fun tasksRaw(limit: Int = 3): String? {
        // The limit goes straight into the query string, so the default of 3 requests
        // "/tasks?limit=3".
        val req = Request.Builder()
            .url("$BASE/api/gmail-addon/tasks?limit=$limit")
            .header("Authorization", "Bearer $KEY")
            .header("Accept", "application/json")
            .get().build()
        return try {
            // use closes the response on every path. A non-2xx status gives null, just like a
            // network error, so callers cannot tell the two apart.
            http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
        } catch (e: Exception) { Log.e(TAG, "tasksRaw failed", e); null }
    }

    /** Ближайшие задачи; при ошибке — пустой список. */
    fun nextTasks(limit: Int = 3): List<GarravanTask> {
        // A failed request and a parse error both end as an empty list, so an empty result may
        // mean either no tasks or a failure.
        val raw = tasksRaw(limit) ?: return emptyList()
        return runCatching { parseTasks(raw) }.getOrDefault(emptyList())
    }

    /** Отправить текст как новую задачу. Blocking — звать из IO. */
    fun addTask(text: String): Boolean {
        // JSONObject.put экранирует текст (кавычки/слэши/юникод).
        return try {
            // The JSON body is built inside the try, so a serialization error also ends as false
            // instead of escaping.
            val json = JSONObject().put("text", text).toString()
            val req = Request.Builder()
                .url("$BASE/api/gmail-addon/intake")
                .header("Authorization", "Bearer $KEY")
                .header("Accept", "application/json")
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            // Only the status code decides the result, and the response body is never read.
            http.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) { Log.e(TAG, "addTask error", e); false }
    }

    /**
     * Because this goes through dayView, a failed load gives an empty list, and the day's layers
     * are dropped.
     */
    fun todaySlots(date: String? = null): List<GarravanSlot> = dayView(date).slots

    /** Сырой JSON /timeblocks (опционально за дату). */
    fun timeblocksRaw(date: String? = null): String? {
        // Without a date the query is left off entirely; a date "x" gives "/timeblocks?date=x",
        // appended exactly as passed.
        val q = if (date == null) "" else "?date=$date"
        val req = Request.Builder()
            .url("$BASE/api/gmail-addon/timeblocks$q")
            .header("Authorization", "Bearer $KEY")
            .header("Accept", "application/json")
            .get().build()
        return try {
            http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
        } catch (e: Exception) { Log.e(TAG, "timeblocksRaw failed", e); null }
    }

    /** Разбор /timeblocks: layers + slots. */
    fun parseDay(json: String): GarravanDay {
        // Malformed JSON throws here and is caught by dayView. Missing "layers" or "slots" arrays
        // become empty lists rather than errors.
        val root = JSONObject(json)
        val layers = root.optJSONArray("layers")?.let { arr ->
            (0 until arr.length()).map {
                // If any array entry is not an object, getJSONObject throws and the whole parse
                // fails.
                val o = arr.getJSONObject(it)
                // Absent fields fall back to defaults: name "—", color "#888888", kind "google",
                // primary false, and id "".
                GarravanLayer(
                    id = o.optString("id"),
                    name = o.optString("name", "—"),
                    color = o.optString("color", "#888888"),
                    kind = o.optString("kind", "google"),
                    primary = o.optBoolean("primary", false),
                )
            }
        } ?: emptyList()
        val slots = root.optJSONArray("slots")?.let { arr ->
            (0 until arr.length()).map { parseSlot(arr.getJSONObject(it)) }
        } ?: emptyList()
        return GarravanDay(layers, slots)
    }

    /** A text field, or null when it is absent, blank or JSON null (optString gives "null" for that). */
    private fun optText(o: JSONObject, key: String) = o.optString(key).takeIf { it.isNotBlank() && it != "null" }

    /** Один слот дня из JSON-объекта. */
    private fun parseSlot(o: JSONObject) = GarravanSlot(
        start = o.optString("start"),
        end = o.optString("end"),
        title = o.optString("title", "—"),
        source = o.optString("source", "garravan"),
        taskId = if (o.isNull("task_id")) null else o.optInt("task_id"),
        done = o.optBoolean("done", false),
        isNow = o.optBoolean("is_now", false),
        isPast = o.optBoolean("is_past", false),
        layerId = optText(o, "layer_id"),
        calendar = optText(o, "calendar"),
        color = optText(o, "color"),
        priority = o.optInt("priority", 2),
    )

    /**
     * A null body or a parse exception both become an empty day, so callers never receive null
     * here.
     */
    fun dayView(date: String? = null): GarravanDay =
        timeblocksRaw(date)?.let { runCatching { parseDay(it) }.getOrNull() }
            ?: GarravanDay(emptyList(), emptyList())

    /** Отметить задачу done (PATCH, status=done). true при 2xx. */
    fun completeTask(id: Int): Boolean {
        return try {
            // The status is sent form-encoded as status=done, whereas list item patches send a
            // JSON body.
            val req = Request.Builder()
                .url("$BASE/api/gmail-addon/task/$id")
                .header("Authorization", "Bearer $KEY")
                .header("Accept", "application/json")
                .patch(FormBody.Builder().add("status", "done").build())
                .build()
            http.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) { Log.e(TAG, "completeTask failed", e); false }
    }

    // ── Lists ──

    /** Сырой JSON /lists. */
    fun listsRaw(): String? {
        val req = Request.Builder()
            .url("$BASE/api/gmail-addon/lists")
            .header("Authorization", "Bearer $KEY")
            .header("Accept", "application/json")
            .get().build()
        return try {
            http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
        } catch (e: Exception) { Log.e(TAG, "listsRaw failed", e); null }
    }

    /** Парсинг /lists → List<GarravanList>. */
    fun parseLists(json: String): List<GarravanList> {
        // A body without a "lists" array gives an empty list, but a body that is not a JSON object
        // throws, and lists() catches that.
        val arr = JSONObject(json).optJSONArray("lists") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Missing counts default to 0, and a missing open_url defaults to an empty string.
            GarravanList(
                id = o.optInt("id"),
                name = o.optString("name", "—"),
                kind = o.optString("kind", "general"),
                items = o.optInt("items"),
                open = o.optInt("open"),
                openUrl = o.optString("open_url", ""),
            )
        }
    }

    /**
     * A failed request or a parse error both end as an empty list.
     */
    fun lists(): List<GarravanList> {
        val raw = listsRaw() ?: return emptyList()
        return runCatching { parseLists(raw) }.getOrDefault(emptyList())
    }

    /**
     * parseItems and addItem both use this. Qty and note become null when they are absent, blank
     * or JSON null, and position defaults to 0.
     */
    private fun parseItem(o: JSONObject) = GarravanItem(
        id = o.optInt("id"),
        text = o.optString("text", "—"),
        done = o.optBoolean("done", false),
        position = o.optInt("position", 0),
        qty = optText(o, "qty"),
        note = optText(o, "note"),
    )

    /** Сырой JSON /lists/<id>/items. */
    fun listItemsRaw(listId: Int): String? {
        val req = Request.Builder()
            .url("$BASE/api/gmail-addon/lists/$listId/items")
            .header("Authorization", "Bearer $KEY")
            .header("Accept", "application/json")
            .get().build()
        return try {
            http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
        } catch (e: Exception) { Log.e(TAG, "listItemsRaw failed", e); null }
    }

    /** Пункты списка: сначала незакрытые, затем по позиции. */
    fun parseItems(json: String): List<GarravanItem> {
        val arr = JSONObject(json).optJSONArray("items") ?: return emptyList()
        // false sorts before true, so open items come first and each group is ordered by ascending
        // position. For example, done/1, open/5 and open/2 come out as open/2, open/5, done/1.
        return (0 until arr.length()).map { parseItem(arr.getJSONObject(it)) }
            .sortedWith(compareBy({ it.done }, { it.position }))
    }

    /**
     * Unlike lists() and nextTasks(), this returns null on a failed request or parse, so callers
     * can tell a failed load from an empty list.
     */
    fun listItems(listId: Int): List<GarravanItem>? =
        listItemsRaw(listId)?.let { runCatching { parseItems(it) }.getOrNull() }

    /** Добавить пункт (blocking — звать из IO). */
    fun addItem(listId: Int, text: String): GarravanItem? {
        return try {
            val json = JSONObject().put("text", text).toString()
            val req = Request.Builder()
                .url("$BASE/api/gmail-addon/lists/$listId/items")
                .header("Authorization", "Bearer $KEY")
                .header("Accept", "application/json")
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            // The return inside use exits addItem itself with null, and the response is still
            // closed.
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return null
                val body = r.body?.string() ?: return null
                val jo = JSONObject(body)
                // The response may be either a wrapper with an "item" object or the bare item
                // itself, and both are parsed the same way.
                parseItem(if (jo.has("item")) jo.getJSONObject("item") else jo)
            }
        } catch (e: Exception) { Log.e(TAG, "addItem failed", e); null }
    }

    /** Отметить пункт done/reopen. */
    fun toggleItem(listId: Int, itemId: Int, done: Boolean): Boolean =
        patchItem(listId, itemId, JSONObject().put("done", done).toString())

    /** Переименовать пункт. */
    fun renameItem(listId: Int, itemId: Int, text: String): Boolean =
        patchItem(listId, itemId, JSONObject().put("text", text).toString())

    /**
     * toggleItem and renameItem both call this, each passing a one-field JSON body that is sent
     * unchanged as a PATCH.
     */
    private fun patchItem(listId: Int, itemId: Int, json: String): Boolean {
        return try {
            val req = Request.Builder()
                .url("$BASE/api/gmail-addon/lists/$listId/items/$itemId")
                .header("Authorization", "Bearer $KEY")
                .header("Accept", "application/json")
                .patch(json.toRequestBody("application/json".toMediaType()))
                .build()
            http.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) { Log.e(TAG, "patchItem failed", e); false }
    }

    /** Удалить пункт. */
    fun deleteItem(listId: Int, itemId: Int): Boolean {
        return try {
            val req = Request.Builder()
                .url("$BASE/api/gmail-addon/lists/$listId/items/$itemId")
                .header("Authorization", "Bearer $KEY")
                .header("Accept", "application/json")
                .delete()
                .build()
            // The result is true only for a 2xx status, and the response body is ignored.
            http.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) { Log.e(TAG, "deleteItem failed", e); false }
    }

    /** Парсинг /tasks → List<GarravanTask>. */
    fun parseTasks(json: String): List<GarravanTask> {
        // nextTasks calls this. A missing "tasks" array gives an empty list, while a body that is
        // not a JSON object throws.
        val arr = JSONObject(json).optJSONArray("tasks") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // The due fields are null when absent, blank or JSON null. gravity and gravity_pct are
            // null when missing or JSON null, and otherwise come from optInt. Priority defaults to
            // 2 and category to "work".
            GarravanTask(
                id = o.optInt("id"),
                title = o.optString("title", "—"),
                dueLabel = optText(o, "due_label"),
                dueH = optText(o, "due_h"),
                priority = o.optInt("priority", 2),
                isOverdue = o.optBoolean("is_overdue", false),
                category = o.optString("category", "work"),
                waiting = o.optBoolean("waiting", false),
                gravity = if (o.isNull("gravity")) null else o.optInt("gravity"),
                gravityPct = if (o.isNull("gravity_pct")) null else o.optInt("gravity_pct"),
            )
        }
    }
}
