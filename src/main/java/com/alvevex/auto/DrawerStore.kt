/*
 * Stores drawer folders as a JSON array in the same preferences file that DockStore and
 * HomeLayoutStore use, but under its own key. Each folder becomes an object with its name under
 * "n" and its keys under "k". Both save and load keep the order of the folders and of the keys
 * inside each folder.
 */
package com.alvevex.auto

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object DrawerStore {
    private const val PREF = "lcars_launcher"
    private const val KEY = "drawer_folders_v1"

    fun load(context: Context): MutableList<DrawerFolder> {
        val raw = prefs(context).getString(KEY, null) ?: return mutableListOf()
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<DrawerFolder>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val keys = mutableListOf<String>()
                // A folder without a "k" array throws, and the catch below then discards every
                // folder, not just this one.
                val ka = o.getJSONArray("k")
                for (j in 0 until ka.length()) keys.add(ka.getString(j))
                // A missing name falls back to "Folder", while missing keys are fatal.
                out.add(DrawerFolder(o.optString("n", "Folder"), keys))
            }
            out
        } catch (_: Exception) { mutableListOf() }
    }

    fun save(context: Context, folders: List<DrawerFolder>) {
        val arr = JSONArray()
        for (f in folders) {
            val o = JSONObject(); o.put("n", f.name)
            val ka = JSONArray(); f.keys.forEach { ka.put(it) }
            o.put("k", ka); arr.put(o)
        }
        // The whole list is rewritten each time, so saving an empty list clears all folders.
        prefs(context).edit().putString(KEY, arr.toString()).apply()
    }
    private fun prefs(c: Context) = c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
