package com.garravan.app.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/**
 * Projects widget (cards), rendered by WidgetRenderer.
 */
public class ProjectsWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            // The "projects" key selects which card set WidgetRenderer draws. Resize uses the same
            // key, so both paths render alike.
            WidgetRenderer.updateCards(context, appWidgetManager, id, "projects");
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int id, Bundle newOptions) {
        WidgetRenderer.updateCards(context, appWidgetManager, id, "projects");
    }
}
