package com.garravan.app.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/**
 * Calendar widget. Rendering is delegated to WidgetRenderer.
 */
public class CalendarWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every id the system passes is redrawn. An empty array does nothing.
        for (int id : appWidgetIds) {
            WidgetRenderer.updateCalendar(context, appWidgetManager, id);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int id, Bundle newOptions) {
        // Resizing changes the options bundle, so the calendar is redrawn for its new size.
        WidgetRenderer.updateCalendar(context, appWidgetManager, id);
    }
}
