/*
 * Stores and reads raw JSON strings in one private preferences file, with a save/load pair per
 * data kind sharing one key, so each save replaces the previous value. Loads return null when
 * nothing was saved, and the JSON is neither parsed nor checked here.
 */
package com.alvevex.auto

import android.content.Context
import android.content.SharedPreferences

/**
 * Small SharedPreferences cache for de:chaos data.
 * Stored as raw JSON strings keyed by short names.
 */
object GarravanCache {
  private const val PREF = "lcars_launcher"

  fun saveTasks(ctx: Context, json: String) = put(ctx, "tasks_raw", json)
  fun loadTasks(ctx: Context): String? = get(ctx, "tasks_raw")
  /**
   * A null date uses the key day_today, so undated saves overwrite each other.
   */
  fun saveDay(ctx: Context, date: String?, json: String) = put(ctx, "day_${date ?: "today"}", json)
  fun loadDay(ctx: Context, date: String?): String? = get(ctx, "day_${date ?: "today"}")
  fun saveIndex(ctx: Context, json: String) = put(ctx, "list_index", json)
  fun loadIndex(ctx: Context): String? = get(ctx, "list_index")
  fun saveItems(ctx: Context, listId: Int, json: String) = put(ctx, "list_items_$listId", json)
  fun loadItems(ctx: Context, listId: Int): String? = get(ctx, "list_items_$listId")

  private fun put(ctx: Context, key: String, value: String) =
    prefs(ctx).edit().putString(key, value).apply()

  private fun get(ctx: Context, key: String): String? = prefs(ctx).getString(key, null)

  private fun prefs(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
