package com.garravan.app.widgets;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor bridge: web feeds the widgets' data cache.
 */
@CapacitorPlugin(name = "GarravanWidgets")
public class GarravanWidgetsPlugin extends Plugin {

    @PluginMethod
    public void setData(PluginCall call) {
        try {
            // Store the web payload and schedule the widget sync.
            Context c = getContext();
            // A missing json argument is passed on as an empty string.
            WidgetSync.store(c, call.getString("json", ""));
            WidgetSync.schedule(c);
            call.resolve();
        } catch (Throwable t) {
            // Any failure in storing or scheduling rejects the call, with the exception message
            // appended.
            call.reject("widget_setdata_failed: " + t.getMessage());
        }
    }
}
