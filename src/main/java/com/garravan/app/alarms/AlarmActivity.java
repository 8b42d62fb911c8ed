/*
 * Shows a full-screen ringing screen that can appear over the lock screen and hands the user's
 * choice to AlarmService. onCreate and onNewIntent both call wireFromIntent, which reads the alarm
 * record named by the intent's "alarmId" extra, fills the label, date line and snooze caption, and
 * rebinds both buttons. A new intent delivered to a running instance therefore replaces the shown
 * alarm and the id its buttons send. The clock ticks once per second only between onResume and
 * onPause. Each button sends a service intent and then finishes the activity.
 */
package com.garravan.app.alarms;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garravan.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Full-screen ringing surface. Shown over the lock screen via
 * {@link #setShowWhenLocked(boolean)} + {@link #setTurnScreenOn(boolean)}.
 *
 * <p>Exit semantics:
 * <ul>
 *   <li>Stop button → sends a stop intent to {@link AlarmService}; activity finishes.</li>
 *   <li>Snooze  button → sends a snooze intent to {@link AlarmService}; activity finishes.</li>
 *   <li>Back button is intentionally inert (override).</li>
 * </ul>
 *
 * <p>The XML layout is {@code activity_alarm.xml}. We patch only the dynamic
 * bits (label, snooze text, clock, date).
 */
public class AlarmActivity extends Activity {

    /**
     * Main-looper handler, so each tick updates views on the UI thread.
     */
    private final Handler clockTick = new Handler(Looper.getMainLooper());
    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            updateClock();
            // Reposts itself every second, so a minute change shows up at most about one second
            // late.
            clockTick.postDelayed(this, 1000L);
        }
    };

    /**
     * 0 means no usable id; wireFromIntent then skips the store lookup and shows defaults.
     */
    private long alarmId = 0L;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Lock-screen host settings — API 27+ uses the modern setters.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null) km.requestDismissKeyguard(this, null);
        }
        // Older API: the WindowManager flags carry the same intent.
        getWindow().addFlags(
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_alarm);
        // Immersive fullscreen + hidden nav so the alarm takes over the screen.
        try {
            // Any failure here is swallowed, so the alarm still shows, just not in immersive mode.
            getWindow().getDecorView().setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Throwable ignore) {}

        wireFromIntent(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the alarm now being shown.
        setIntent(intent);
        wireFromIntent(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // Paired with removeCallbacks in onPause; without that, every resume would start another
        // chain and the clock would tick more often.
        clockTick.post(tickRunnable);
    }

    @Override protected void onPause() {
        super.onPause();
        clockTick.removeCallbacks(tickRunnable);
    }

    @Override public void onBackPressed() {
        // Inert — back must NOT silently dismiss the alarm.
    }

    private void wireFromIntent(Intent intent) {
        // A null intent or a missing extra both give 0.
        this.alarmId = intent != null ? intent.getLongExtra("alarmId", 0L) : 0L;
        TextView label   = findViewById(R.id.alarmLabel);
        TextView dateBig = findViewById(R.id.alarmDateLine);
        Button   btnSnz  = findViewById(R.id.btnSnooze);
        Button   btnStp  = findViewById(R.id.btnDismiss);

        // Only positive ids are looked up. With a null record the label falls back to "Budilica"
        // and the snooze caption to 9 minutes.
        AlarmStore.AlarmRecord rec = alarmId > 0 ? new AlarmStore(this).get(alarmId) : null;
        String lab = rec != null && rec.label != null && !rec.label.isEmpty() ? rec.label : "Budilica";
        if (label != null) label.setText(lab);

        if (dateBig != null) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("EEE, d. MMM yyyy.", Locale.getDefault());
                dateBig.setText(f.format(new Date()));
            } catch (Throwable ignore) { dateBig.setText(""); }
        }

        if (btnSnz != null) {
            // For example, snoozeMinutes 0 or -5 shows "Snooze (1 min)", and no record shows
            // "Snooze (9 min)".
            int mins = rec != null ? Math.max(1, rec.snoozeMinutes) : 9;
            btnSnz.setText("Snooze (" + mins + " min)");
            // The lambda reads the alarmId field when clicked, not when bound, so it sends the id
            // from the most recent wireFromIntent.
            btnSnz.setOnClickListener(v -> {
                Intent s = new Intent(this, AlarmService.class)
                        .setAction("com.garravan.app.alarms.SERVICE_SNOOZE")
                        .putExtra("alarmId", alarmId);
                // Start failures are swallowed, and the activity still finishes.
                try { if (Build.VERSION.SDK_INT >= 26) startForegroundService(s); else startService(s); }
                catch (Throwable ignore) {}
                finish();
            });
        }
        if (btnStp != null) {
            btnStp.setOnClickListener(v -> {
                Intent s = new Intent(this, AlarmService.class)
                        .setAction("com.garravan.app.alarms.SERVICE_STOP")
                        .putExtra("alarmId", alarmId);
                try { if (Build.VERSION.SDK_INT >= 26) startForegroundService(s); else startService(s); }
                catch (Throwable ignore) {}
                finish();
            });
        }
        // Fills the clock right away, so it is not blank before the first tick.
        updateClock();
    }

    private void updateClock() {
        TextView clock = findViewById(R.id.alarmClock);
        // A layout without an alarmClock view makes every tick a no-op.
        if (clock == null) return;
        try {
            SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.getDefault());
            clock.setText(f.format(new Date()));
        } catch (Throwable ignore) {}
    }
}
