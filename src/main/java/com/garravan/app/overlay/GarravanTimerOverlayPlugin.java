/*
 * Bridges JavaScript calls to TimerOverlayService: it reports and requests the permission to draw
 * over other apps, packs timer descriptions into a JSON string carried as an intent extra, and
 * starts the service with a show or hide action. The static instance set in load lets the service
 * push events back to JavaScript listeners through emit. Failures while starting an activity or
 * the service are swallowed, and the call is still resolved.
 */
package com.garravan.app.overlay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JS bridge for the across-apps timer overlay.
 */
@CapacitorPlugin(name = "GarravanTimerOverlay")
public class GarravanTimerOverlayPlugin extends Plugin {
    /**
     * Most recently loaded plugin, used by the static emit; null until load runs, and emit drops
     * events until then.
     */
    private static GarravanTimerOverlayPlugin instance;

    @Override
    public void load() { instance = this; }

    /**
     * Called from the service (the overlay's close button) to notify JavaScript listeners with an
     * empty payload; exceptions are swallowed so the service's click handler continues to its
     * teardown.
     */
    static void emit(String event) {
        GarravanTimerOverlayPlugin p = instance;
        if (p == null) return;
        try {
            p.notifyListeners(event, new JSObject());
        } catch (Throwable ignored) {}
    }

    @PluginMethod
    public void hasPermission(PluginCall call) {
        JSObject ret = new JSObject();
        // Result shape is { granted: boolean }, read live from the system setting on each call.
        ret.put("granted", Settings.canDrawOverlays(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Settings open only when permission is missing, and the call resolves at once without
        // waiting for the user's choice, so JavaScript has to call hasPermission again afterwards.
        if (!Settings.canDrawOverlays(getContext())) {
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getContext().getPackageName()));
                // Needed because the activity is started from a context that may not be an
                // activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (Throwable ignored) {}
        }
        call.resolve();
    }

    /**
     * show({ items: [{ id, label, endsAtMillis, startedAtMillis, stopwatch, openPath }] })
     * OR a single-timer call { label, endsAtMillis, startedAtMillis, stopwatch, openPath }.
     */
    @PluginMethod
    public void show(PluginCall call) {
        Context ctx = getContext();
        Intent svc = new Intent(ctx, TimerOverlayService.class);
        svc.setAction(TimerOverlayService.ACTION_SHOW);

        String itemsJson;
        // An items array takes precedence; the single-timer fields are then ignored entirely.
        JSArray arr = call.getArray("items");
        if (arr != null) {
            itemsJson = arr.toString();
        } else {
            // Wraps the single-timer form as a one-element array with id 0. A missing endsAtMillis
            // becomes 0, so a countdown shows 0:00 at once; a missing startedAtMillis becomes now,
            // so a stopwatch starts from 0:00.
            JSONArray a = new JSONArray();
            try {
                JSONObject o = new JSONObject();
                o.put("id", 0);
                o.put("label", call.getString("label", "Timer"));
                o.put("endsAtMillis", call.getLong("endsAtMillis", 0L));
                o.put("startedAtMillis", call.getLong("startedAtMillis", System.currentTimeMillis()));
                // getBoolean returns a boxed value, and comparing against TRUE avoids unboxing a
                // null.
                o.put("stopwatch", Boolean.TRUE.equals(call.getBoolean("stopwatch", false)));
                o.put("openPath", call.getString("openPath", "/budilica3"));
                a.put(o);
            } catch (Throwable ignored) {}
            itemsJson = a.toString();
        }
        // The service parses this string itself and keeps at most its MAX_ROWS items.
        svc.putExtra(TimerOverlayService.EXTRA_ITEMS, itemsJson);
        try {
            // On Android 8+ the service must call startForeground soon after this start, which is
            // why it does so even when it is about to stop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc);
            else ctx.startService(svc);
        } catch (Throwable ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void hide(PluginCall call) {
        Context ctx = getContext();
        Intent svc = new Intent(ctx, TimerOverlayService.class);
        svc.setAction(TimerOverlayService.ACTION_HIDE);
        // A plain start is enough here because the hide path stops the service without needing
        // foreground status.
        try { ctx.startService(svc); } catch (Throwable ignored) {}
        call.resolve();
    }
}
