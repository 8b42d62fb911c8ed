/*
 * Lists the current user's launchable activities, except this app's own, as entries sorted by
 * label with 144×144 bitmap icons, and starts apps either by component or by a view URI. load
 * builds the list on its first call and returns the cached copy afterwards until invalidate clears
 * it, so newly installed apps appear only after invalidation. iconForUri and launchUri catch every
 * exception, returning null or doing nothing.
 */
package com.alvevex.auto

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.net.Uri
import android.os.Process
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

/** Enumerira instalirane app-e kroz LauncherApps. */
object AppsRepository {
    /**
     * Null means not yet loaded; volatile so a list written on one thread is seen by others.
     */
    @Volatile private var cache: List<AppEntry>? = null

    fun load(context: Context): List<AppEntry> {
        cache?.let { return it }
        val la = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        val user = Process.myUserHandle()
        val activities = la.getActivityList(null, user)
        // Sorting on the lowercased label ignores case, so "camera" comes before "Maps".
        val list = activities.mapNotNull { ai ->
            try {
                // Drops this app's own activities so the launcher does not list itself.
                if (ai.componentName.packageName == context.packageName) return@mapNotNull null
                val drawable = ai.getIcon(0)
                // An entry whose icon or label throws is dropped by the catch below instead of
                // failing the whole list.
                val bmp = drawable.toBitmap(144, 144).asImageBitmap()
                AppEntry(
                    ai.componentName.packageName,
                    ai.componentName.className,
                    ai.label.toString(),
                    bmp
                )
            } catch (_: Exception) { null }
        }.sortedBy { it.label.lowercase() }
        cache = list
        return list
    }

    /**
     * Makes the next load query LauncherApps again.
     */
    fun invalidate() { cache = null }

    /** Icon of the activity that handles an ACTION_VIEW for the given URI, e.g. market://app?id=.. →
     *  resolve the handler via PackageManager. null if nothing resolves or loading fails. */
    fun iconForUri(context: Context, uri: String): ImageBitmap? {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            // Returns null when no activity handles the URI.
            val ri = context.packageManager.resolveActivity(intent, 0) ?: return null
            ri.loadIcon(context.packageManager)?.toBitmap(144, 144)?.asImageBitmap()
        } catch (_: Exception) { null }
    }

    /** Launch by URI (market://, play.google…) as an ACTION_VIEW in a new task. */
    fun launchUri(context: Context, uri: String) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {}
    }

    /**
     * Starts the exact component for the current user; if that throws, falls back to the package's
     * default launch intent, and does nothing when the package has none.
     */
    fun launch(context: Context, entry: AppEntry) {
        val la = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        try {
            la.startMainActivity(
                ComponentName(entry.packageName, entry.className),
                Process.myUserHandle(), null, null
            )
        } catch (_: Exception) {
            // fallback
            context.packageManager.getLaunchIntentForPackage(entry.packageName)?.let {
                // NEW_TASK is needed when the context is not an Activity.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(it)
            }
        }
    }
}
