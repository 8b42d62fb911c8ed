package com.garravan.app.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.garravan.app.alarms2.Alarm2Sync;

/**
 * Keeps the widgets' data: stores the summary JSON where WidgetRenderer reads it and redraws
 * every placed widget from it.
 */
public final class WidgetSync {
    private static final String TAG = "WidgetSync";

    private WidgetSync() {}

    public static void store(Context ctx, String json) {
        ctx.getSharedPreferences(WidgetRenderer.PREFS, Context.MODE_PRIVATE)
                .edit().putString(WidgetRenderer.KEY_DATA, json).apply();
    }

    /** Redraws every placed widget of the four providers, as their own updates do. */
    public static void schedule(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        if (mgr == null) return;
        for (int id : ids(ctx, mgr, TasksWidgetProvider.class)) WidgetRenderer.updateTasks(ctx, mgr, id);
        for (int id : ids(ctx, mgr, ProjectsWidgetProvider.class)) WidgetRenderer.updateCards(ctx, mgr, id, "projects");
        for (int id : ids(ctx, mgr, CalendarWidgetProvider.class)) WidgetRenderer.updateCalendar(ctx, mgr, id);
        for (int id : ids(ctx, mgr, DatetimeWidgetProvider.class)) DatetimeWidgetProvider.render(ctx, mgr, id);
    }

    private static int[] ids(Context ctx, AppWidgetManager mgr, Class<?> provider) {
        return mgr.getAppWidgetIds(new ComponentName(ctx, provider));
    }

    /**
     * GETs the summary JSON, stores it and redraws the widgets. Returns false when there is no
     * URL or the fetch fails; the stored data then stays as it was.
     */
    public static boolean fetch(Context ctx, String summaryUrl) {
        if (summaryUrl == null || summaryUrl.isEmpty()) return false;
        try {
            String body = Alarm2Sync.getJson(summaryUrl, "summary");
            if (body == null) return false;
            store(ctx, body);
            schedule(ctx);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "summary fetch failed", t);
            return false;
        }
    }
}
