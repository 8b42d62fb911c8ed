package com.garravan.app.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/**
 * Tasks widget, rendered by WidgetRenderer.
 */
public class TasksWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            WidgetRenderer.updateTasks(context, appWidgetManager, id);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int id, Bundle newOptions) {
        // Resizing changes the options bundle, so the tasks widget is redrawn for its new size.
        WidgetRenderer.updateTasks(context, appWidgetManager, id);
    }
}
