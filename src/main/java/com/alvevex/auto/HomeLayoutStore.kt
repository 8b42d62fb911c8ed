/*
 * Stores the home grid as a JSON object that maps each cell index, as decimal text, to a tagged
 * object. The "t" tag selects app, shortcut, widget or group, and each kind keeps its own fields.
 * save writes the same tags and field names that load reads. A stored layout therefore loads back
 * as equal items at the same indices.
 */
package com.alvevex.auto

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object HomeLayoutStore {
    private const val PREF = "lcars_launcher"
    private const val KEY_LAYOUT = "home_layout_v2"

    /**
     * Returns an empty map when nothing is saved or when any entry fails to parse. One bad cell
     * therefore empties the whole layout.
     */
    fun load(context: Context): MutableMap<Int, CellItem> {
        val raw = prefs(context).getString(KEY_LAYOUT, null) ?: return mutableMapOf()
        return try {
            val obj = JSONObject(raw)
            val map = mutableMapOf<Int, CellItem>()
            val it = obj.keys()
            while (it.hasNext()) {
                val k = it.next(); val o = obj.getJSONObject(k)
                // The "t" tag chooses the item type. For example, {"5":{"t":"widget","id":7}}
                // loads as WidgetItem(7, 2, 1) at index 5, because w and h fall back to 2 and 1.
                map[k.toInt()] = when (o.getString("t")) {
                    "app" -> AppItem(o.getString("k"))
                    "shortcut" -> ShortcutItem(o.optString("n", "Link"), o.getString("u"))
                    "widget" -> WidgetItem(o.getInt("id"), o.optInt("w", 2), o.optInt("h", 1))
                    "group" -> {
                        // A group's keys are copied into a fresh mutable list, so edits to the
                        // loaded group don't touch the JSON.
                        val ks = mutableListOf<String>(); val a = o.getJSONArray("k")
                        for (i in 0 until a.length()) ks.add(a.getString(i))
                        GroupItem(o.optString("n", "Folder"), ks)
                    }
                    // Unknown cell types are read as app cells
                    else -> AppItem(o.getString("k"))
                }
            }
            map
        } catch (_: Exception) {
            mutableMapOf()
        }
    }

    fun save(context: Context, layout: Map<Int, CellItem>) {
        val obj = JSONObject()
        for ((idx, item) in layout) {
            val o = JSONObject()
            when (item) {
                is AppItem -> { o.put("t", "app"); o.put("k", item.key) }
                is ShortcutItem -> { o.put("t", "shortcut"); o.put("n", item.label); o.put("u", item.uri) }
                is WidgetItem -> { o.put("t", "widget"); o.put("id", item.appWidgetId); o.put("w", item.w); o.put("h", item.h) }
                is GroupItem -> {
                    o.put("t", "group"); o.put("n", item.name)
                    val a = JSONArray(); item.keys.forEach { a.put(it) }; o.put("k", a)
                }
            }
            // Cell indices become string keys, because JSON object keys must be strings. load
            // turns them back with toInt.
            obj.put(idx.toString(), o)
        }
        // apply writes asynchronously and replaces the earlier layout as a whole.
        prefs(context).edit().putString(KEY_LAYOUT, obj.toString()).apply()
    }
    private fun prefs(c: Context) = c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
