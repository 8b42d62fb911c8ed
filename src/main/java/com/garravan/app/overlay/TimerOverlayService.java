/*
 * Runs as a foreground service that keeps a list of timers and stopwatches from show intents and,
 * when the overlay permission is granted, draws a floating window with a drag handle, one row per
 * item and a close button. A main-thread tick re-renders once a second, updating each row's clock
 * and rewriting the ongoing notification from the first item. The overlay views, rowsBox,
 * rowClocks and items are shared across calls: parseItems must run before rebuildOverlay, and
 * rebuildOverlay before render, so that clock i belongs to item i. A hide intent, the close button
 * or onDestroy all go through teardown, which removes the window and stops the tick.
 */
package com.garravan.app.overlay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.garravan.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service drawing a compact, draggable overlay listing up to
 * MAX_ROWS running timers / stopwatches. Ensures its own status-bar channel
 * and guards the overlay calls against failures.
 */
public final class TimerOverlayService extends Service {
    public static final String ACTION_SHOW = "com.garravan.app.overlay.SHOW";
    public static final String ACTION_HIDE = "com.garravan.app.overlay.HIDE";
    public static final String EXTRA_ITEMS = "itemsJson";

    private static final String CHANNEL_ID = "garravan_timer_overlay";
    private static final int NOTIF_ID = 8801;
    /**
     * Cap applied during parsing; entries beyond it are dropped without notice.
     */
    private static final int MAX_ROWS = 4;

    private static final int AMBER = Color.parseColor("#FF9C42");
    private static final int BLUE = Color.parseColor("#6FA7E8");
    private static final int RED = Color.parseColor("#ED5A4C");
    private static final int BG = Color.parseColor("#0B1019");
    private static final int INK = Color.parseColor("#F1F5F9");
    private static final int MUT = Color.parseColor("#94A3B8");

    /**
     * Defaults match the ones the plugin fills in for the single-timer call.
     */
    private static final class Item {
        long id; String label = "Timer"; long endsAt = 0; long startedAt = 0; boolean stopwatch = false;
        String openPath = "/budilica3";
    }

    private WindowManager wm;
    private LinearLayout overlay;
    private LinearLayout rowsBox;
    private final List<Item> items = new ArrayList<>();
    /**
     * Index-aligned with items; render relies on the same order and treats a missing index as
     * having no visible clock.
     */
    private final List<TextView> rowClocks = new ArrayList<>();

    private final Handler tick = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself each second; every scheduling site removes pending callbacks first, so only
     * one loop runs.
     */
    private final Runnable tickRun = new Runnable() {
        @Override public void run() { render(); tick.postDelayed(this, 1000); }
    };

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered when a sticky service is restarted, is treated as hide.
        String action = intent != null ? intent.getAction() : ACTION_HIDE;
        if (ACTION_HIDE.equals(action)) {
            teardown();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Each show replaces the whole list rather than merging with the previous one.
        parseItems(intent != null ? intent.getStringExtra(EXTRA_ITEMS) : null);
        if (items.isEmpty()) {
            // The plug-in's startForegroundService still asks for startForeground before the stop.
            ensureForeground();
            teardown();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Status-bar notification first, before the overlay is built.
        ensureForeground();
        rebuildOverlay();
        render();
        // Removing before posting keeps repeated show calls from stacking loops that would tick
        // several times per second.
        tick.removeCallbacks(tickRun);
        tick.postDelayed(tickRun, 1000);
        return START_STICKY;
    }

    @Override public void onDestroy() { super.onDestroy(); teardown(); }

    /**
     * Malformed JSON ends parsing with whatever items were already added. Non-object entries are
     * skipped and do not count toward MAX_ROWS, and a missing id defaults to the array index.
     */
    private void parseItems(String json) {
        items.clear();
        if (json == null || json.isEmpty()) return;
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length() && items.size() < MAX_ROWS; i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                Item it = new Item();
                it.id = o.optLong("id", i);
                it.label = o.optString("label", "Timer");
                it.endsAt = parseLong(o, "endsAtMillis", 0L);
                it.startedAt = parseLong(o, "startedAtMillis", System.currentTimeMillis());
                it.stopwatch = o.optBoolean("stopwatch", false);
                it.openPath = o.optString("openPath", "/budilica3");
                items.add(it);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Truncates toward zero; at density 2.75, dp(20) gives 55 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    private void rebuildOverlay() {
        // Without permission no window is built and rowClocks stays empty, but render still drives
        // the notification.
        if (!Settings.canDrawOverlays(this)) return;
        // The window is built once and reused by later show calls; only the rows below are
        // rebuilt.
        if (overlay == null) {
            overlay = new LinearLayout(this);
            overlay.setOrientation(LinearLayout.HORIZONTAL);
            overlay.setGravity(Gravity.CENTER_VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(BG); bg.setCornerRadius(dp(20));
            bg.setStroke(dp(2), AMBER);
            overlay.setBackground(bg);
            overlay.setElevation(dp(8));
            overlay.setPadding(dp(4), dp(6), dp(6), dp(6));

            TextView handle = new TextView(this);
            handle.setText("⋮⋮"); handle.setTextColor(MUT); handle.setTextSize(16);
            handle.setPadding(dp(6), dp(6), dp(6), dp(6));
            overlay.addView(handle);

            rowsBox = new LinearLayout(this);
            rowsBox.setOrientation(LinearLayout.VERTICAL);
            overlay.addView(rowsBox);

            TextView close = new TextView(this);
            close.setText("✕"); close.setTextColor(RED); close.setTextSize(15);
            close.setPadding(dp(10), dp(2), dp(4), dp(2));
            // Tells JavaScript first, then removes the window and stops the service itself.
            close.setOnClickListener(v -> {
                GarravanTimerOverlayPlugin.emit("overlayClosed");
                teardown(); stopForeground(true); stopSelf();
            });
            overlay.addView(close);

            // Android 8+ requires TYPE_APPLICATION_OVERLAY for windows drawn over other apps.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            // NOT_FOCUSABLE leaves keys and focus with the app underneath; NO_LIMITS lets the
            // window be dragged partly off screen.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.x = dp(16); lp.y = dp(120);
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);

            attachDrag(handle, overlay, lp);
            // On failure the overlay field is reset so the next show tries to build the window
            // again; render then updates only the notification.
            try { wm.addView(overlay, lp); } catch (Throwable t) { overlay = null; return; }
        }

        // Rows and clocks are recreated in item order, which also resets any red expired colour.
        rowsBox.removeAllViews();
        rowClocks.clear();
        for (Item it : items) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(8), dp(3), dp(8), dp(3));

            TextView icon = new TextView(this);
            icon.setText(it.stopwatch ? "⏱" : "⏳"); icon.setTextSize(13);
            icon.setTextColor(it.stopwatch ? BLUE : AMBER);
            row.addView(icon);

            TextView clk = new TextView(this);
            clk.setTextColor(INK); clk.setTextSize(17);
            clk.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            clk.setPadding(dp(6), 0, dp(6), 0);
            row.addView(clk);
            rowClocks.add(clk);

            TextView lab = new TextView(this);
            lab.setText(it.label); lab.setTextColor(MUT); lab.setTextSize(11);
            lab.setMaxWidth(dp(110)); lab.setSingleLine(true);
            row.addView(lab);

            // Each row reopens the app at that item's own path.
            row.setOnClickListener(v -> openApp(it.openPath));
            rowsBox.addView(row);
        }
    }

    /**
     * On touch-down, records the window position and the raw finger position; each move sets
     * position = start + finger delta. For example, with lp.x at 44 and the finger moving from 300
     * to 350, lp.x becomes 94. It returns true so later move events keep arriving.
     */
    private void attachDrag(View handle, View target, WindowManager.LayoutParams lp) {
        handle.setOnTouchListener(new View.OnTouchListener() {
            int sx, sy; float tx, ty;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = lp.x; sy = lp.y; tx = e.getRawX(); ty = e.getRawY(); return true;
                    case MotionEvent.ACTION_MOVE:
                        lp.x = sx + (int) (e.getRawX() - tx);
                        lp.y = sy + (int) (e.getRawY() - ty);
                        try { wm.updateViewLayout(target, lp); } catch (Throwable ignored) {}
                        return true;
                }
                return false;
            }
        });
    }

    private void openApp(String path) {
        try {
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A null or empty path falls back to the default path.
            i.putExtra("open_path", (path == null || path.isEmpty()) ? "/budilica3" : path);
            startActivity(i);
        } catch (Throwable ignored) {}
    }

    private void render() {
        long now = System.currentTimeMillis();
        String topLabel = null;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            // Without the overlay there are no clocks; the notification still follows the timer.
            TextView clk = i < rowClocks.size() ? rowClocks.get(i) : null;
            String shown;
            if (it.stopwatch) {
                // Clamped at zero, so a start time in the future shows 0:00 instead of a negative
                // time.
                shown = fmt(Math.max(0, now - it.startedAt));
            } else {
                long left = it.endsAt - now;
                // At or past the end the clock shows 0:00 and turns red, and it stays red until
                // the rows are rebuilt.
                shown = left <= 0 ? "0:00" : fmt(left);
                if (left <= 0 && clk != null) clk.setTextColor(RED);
            }
            if (clk != null) clk.setText(shown);
            // Only the first item feeds the notification title, for example "⏳ 4:05 · Label".
            if (topLabel == null) topLabel = (it.stopwatch ? "⏱ " : "⏳ ") + shown + " · " + it.label;
        }
        // With no items the notification keeps its previous text.
        if (topLabel != null) updateNotification(topLabel);
    }

    /**
     * Accepts JSON numbers, integer strings and decimal strings, truncating "1500.7" to 1500.
     * Anything else, including JSON null (its text "null" fails both parses), returns the default.
     */
    private static long parseLong(JSONObject o, String key, long d) {
        Object v = o.opt(key);
        if (v == null) return d;
        if (v instanceof Number) return ((Number) v).longValue();
        String s = String.valueOf(v).trim();
        try { return Long.parseLong(s); } catch (Throwable t) {
            try { return (long) Double.parseDouble(s); } catch (Throwable t2) { return d; }
        }
    }

    /**
     * 3,725,000 ms gives s=3725, h=1, m=2, sec=5, shown as "1:02:05"; 65,000 ms has h=0 and is
     * shown as "1:05".
     */
    private static String fmt(long ms) {
        long s = ms / 1000, h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, sec) : String.format("%d:%02d", m, sec);
    }

    /**
     * Placeholder text satisfies the foreground requirement at once; the first render replaces it.
     */
    private void ensureForeground() {
        ensureChannel();
        startForeground(NOTIF_ID, buildNotification("…"));
    }
    private void updateNotification(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIF_ID, buildNotification(text));
    }
    private Notification buildNotification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification opens the first item's path.
        open.putExtra("open_path", items.isEmpty() ? "/budilica3" : items.get(0).openPath);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // A fixed request code with UPDATE_CURRENT makes each rebuild overwrite the same pending
        // intent's extras; Android 12+ requires an explicit mutability flag.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, piFlags);
        // Looks the icon up by name at runtime and falls back to a system alarm icon when the
        // drawable is absent (id 0).
        int boltId = getResources().getIdentifier("ic_garravan_status", "drawable", getPackageName());
        if (boltId == 0) boltId = android.R.drawable.ic_lock_idle_alarm;
        // Counts the other items, so three items give " (+2)".
        String sub = items.size() > 1 ? " (+" + (items.size() - 1) + ")" : "";
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(boltId)
                .setContentTitle(text + sub).setContentText("GarraVan")
                .setOngoing(true).setOnlyAlertOnce(true).setColor(AMBER)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pi)
                .build();
    }
    private void ensureChannel() {
        // Channels exist only on Android 8+, and this one is created only if it is not already
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                        "GarraVan — timer overlay", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("Plutajući timeri / štoperica preko drugih aplikacija.");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
    }
    /**
     * Can run repeatedly: removal errors are swallowed and the view fields are nulled, so the next
     * show builds a fresh window. It does not leave the foreground state or stop the service;
     * callers do that.
     */
    private void teardown() {
        tick.removeCallbacks(tickRun);
        if (overlay != null && wm != null) {
            try { wm.removeView(overlay); } catch (Throwable ignored) {}
        }
        overlay = null;
        rowsBox = null;
        rowClocks.clear();
    }
}
