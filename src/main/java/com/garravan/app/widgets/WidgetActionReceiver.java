package com.garravan.app.widgets;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Persists the selected calendar view and refreshes the calendar widgets. */
public class WidgetActionReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.garravan.app.widgets.ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        String view = intent.getStringExtra("view");
        // A missing view keeps the stored choice, yet the calendar widgets are still refreshed.
        if (view != null) {
            // apply() writes to disk asynchronously, but the in-memory preferences already hold
            // the new value when the widgets are redrawn below.
            context.getSharedPreferences("garravan_widgets", Context.MODE_PRIVATE)
                .edit().putString("cal_view", view).apply();
        }
        // Refresh every calendar widget.
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, CalendarWidgetProvider.class));
            if (ids != null) for (int id : ids)
                WidgetRenderer.updateCalendar(context, mgr, id);
        } catch (Throwable ignore) {}
    }
}
