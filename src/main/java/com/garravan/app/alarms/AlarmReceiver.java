package com.garravan.app.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Catches the AlarmManager-fired broadcast and launches the foreground
 * service that owns the audio + UI.
 *
 * <p>The receiver looks up the AlarmRecord so it can decide whether to
 * re-arm a weekly alarm (chain to the next occurrence).
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "GarravanAlarms";

    @Override public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        // Only the scheduler's fire action is handled; other broadcasts are ignored.
        if (!AlarmScheduler.ACTION_FIRE.equals(intent.getAction())) return;
        // Ids of 0 or below count as missing, matching the 0 default.
        long id = intent.getLongExtra(AlarmScheduler.EXTRA_ALARM_ID, 0L);
        if (id <= 0L) {
            Log.w(TAG, "AlarmReceiver got intent without alarmId");
            return;
        }
        AlarmStore store = new AlarmStore(ctx);
        AlarmStore.AlarmRecord r = store.get(id);
        if (r == null) {
            // Alarm was cancelled between arming and firing — just exit.
            Log.w(TAG, "AlarmReceiver fired for unknown alarmId=" + id + " — already cancelled?");
            return;
        }
        // Weekly chain: re-arm BEFORE starting the service so the next
        // occurrence is in the OS hands first.
        if ("clock".equals(r.kind) && r.daysMask != 0) {
            AlarmScheduler sched = new AlarmScheduler(ctx);
            sched.arm(AlarmStore.AlarmRecord.fromJson(r.toJson()));   // arm a copy made via a JSON round-trip
            Log.i(TAG, "weekly alarm id=" + id + " chained to next occurrence");
        }
        if ("clock".equals(r.kind) && r.daysMask == 0 && r.fireDate != null) {
            // One-shot: nothing to chain. `nextFireMillis` for a
            // non-repeating record at a past time returns 0, so it is not
            // re-armed.
        }
        // Start the service; as a foreground service on API 26+.
        Intent svc = new Intent(ctx, AlarmService.class)
                .setAction("com.garravan.app.alarms.SERVICE_START")
                .putExtra("alarmId", id);
        try {
            // Start failures are only logged; this occurrence is not retried.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
            else ctx.startService(svc);
        } catch (Throwable e) {
            Log.e(TAG, "failed to start AlarmService for id=" + id, e);
        }
    }
}
