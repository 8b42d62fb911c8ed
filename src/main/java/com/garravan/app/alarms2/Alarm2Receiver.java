package com.garravan.app.alarms2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Catches the broadcasts armed by {@link Alarm2Scheduler}: a ring starts {@link Alarm2Service}
 * (a repeating alarm is first re-armed for its next day), a reminder shows
 * {@link Alarm2GentleAlert}.
 */
public class Alarm2Receiver extends BroadcastReceiver {

    private static final String TAG = "DechaosAlarmsV2";

    @Override public void onReceive(Context ctx, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        long id = intent.getLongExtra(Alarm2Service.EXTRA_ALARM_ID, 0L);
        if (id <= 0L) return;
        switch (intent.getAction()) {
            case Alarm2Scheduler.ACTION_PRE_ALERT -> Alarm2GentleAlert.showPreAlert(ctx, id);
            case Alarm2Scheduler.ACTION_BEDTIME -> Alarm2GentleAlert.showBedtimeRemind(ctx, id);
            case Alarm2Scheduler.ACTION_FIRE -> fire(ctx, id);
            default -> { }
        }
    }

    private void fire(Context ctx, long id) {
        Alarm2Store.AlarmRecord r = new Alarm2Store(ctx).get(id);
        if (r == null) {
            Log.w(TAG, "v2 fire for unknown alarmId=" + id + " — already removed?");
            return;
        }
        // Weekly chain: the next occurrence is in the OS's hands before the ring starts.
        if (!r.isOneShot()) new Alarm2Scheduler(ctx).arm(r);
        Intent svc = new Intent(ctx, Alarm2Service.class)
                .setAction(Alarm2Service.ACTION_START)
                .putExtra(Alarm2Service.EXTRA_ALARM_ID, id);
        try {
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
            else ctx.startService(svc);
        } catch (Throwable e) {
            Log.e(TAG, "failed to start Alarm2Service for id=" + id, e);
        }
    }
}
