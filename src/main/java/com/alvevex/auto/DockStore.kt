/*
 * Persists a map from integer slot to string in shared preferences as one JSON object whose keys
 * are the slots' decimal text. save writes that form and load parses it back.
 */
package com.alvevex.auto

import android.content.Context
import org.json.JSONObject

object DockStore {
    private const val PREF = "lcars_launcher"
    private const val KEY = "dock_overrides_v1"

    fun load(context: Context): MutableMap<Int, String> {
        // No saved value yet gives an empty, editable map.
        val raw = prefs(context).getString(KEY, null) ?: return mutableMapOf()
        return try {
            val obj = JSONObject(raw)
            val map = mutableMapOf<Int, String>()
            val it = obj.keys()
            while (it.hasNext()) {
                val k = it.next()
                // A key that isn't a decimal number throws here, so the whole map is dropped, not
                // just that entry.
                map[k.toInt()] = obj.getString(k)
            }
            map
        } catch (_: Exception) {
            mutableMapOf()
        }
    }

    fun save(context: Context, overrides: Map<Int, String>) {
        val obj = JSONObject()
        for ((k, v) in overrides) obj.put(k.toString(), v)
        // Replaces the whole stored object, so slots missing from overrides are gone after saving.
        prefs(context).edit().putString(KEY, obj.toString()).apply()
    }
    private fun prefs(c: Context) = c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
