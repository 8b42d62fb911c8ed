package com.garravan.app.alarms2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Arms v2 alarms with {@link AlarmManager#setAlarmClock}: the ring itself and, when the record asks
 * for them, the pre-alert and the bedtime reminder ({@link Alarm2GentleAlert}).
 *
 * <p>Request codes follow the v2 scheme 1073741824 + 8·id + offset: 0 fire, 1 show, 2 pre-alert,
 * 3 bedtime; 4 to 7 belong to {@link Alarm2Service} and {@link Alarm2GentleAlert}.
 *
 * <p>{@link Alarm2Receiver} catches the broadcasts, starts {@link Alarm2Service} and re-arms a
 * repeating alarm for its next day.
 */
public final class Alarm2Scheduler {

    private static final String TAG = "DechaosAlarmsV2";

    public static final String ACTION_FIRE = "com.garravan.app.alarms2.ACTION_FIRE";
    public static final String ACTION_PRE_ALERT = "com.garravan.app.alarms2.ACTION_PRE_ALERT";
    public static final String ACTION_BEDTIME = "com.garravan.app.alarms2.ACTION_BEDTIME";

    private static final long REQUEST_BASE = 1073741824L;

    private final Context ctx;
    private final Alarm2Store store;

    public Alarm2Scheduler(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.store = new Alarm2Store(ctx);
    }

    /**
     * Arms (or re-arms) the record's next ring and its reminders. A record with no next ring is
     * cancelled, which counts as success; false only when AlarmManager refused or is missing.
     */
    public boolean arm(Alarm2Store.AlarmRecord rec) {
        long now = System.currentTimeMillis();
        long fireAt = nextFireMillis(rec, now);
        if (fireAt <= 0) {
            cancel(rec.id);
            return true;
        }
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) { Log.w(TAG, "no AlarmManager service"); return false; }

        PendingIntent pi = broadcast(ACTION_FIRE, rec.id, 0);
        Intent open = new Intent(ctx, com.garravan.app.MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("open_path", "/budilica3");
        PendingIntent show = PendingIntent.getActivity(ctx, requestCode(rec.id, 1), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(fireAt, show), pi);
            Log.i(TAG, "armed v2 alarm id=" + rec.id + " at=" + fireAt);
        } catch (SecurityException se) {
            Log.w(TAG, "setAlarmClock denied for v2 id=" + rec.id, se);
            return false;
        }
        // A snooze re-ring gets no reminders of its own; they belong to the regular occurrence.
        long occurrence = rec.snoozedUntilMillis > now ? 0L : fireAt;
        armReminder(am, ACTION_PRE_ALERT, rec.id, 2, occurrence, rec.preAlertMinutes, now);
        armReminder(am, ACTION_BEDTIME, rec.id, 3, occurrence, rec.bedtimeRemindBeforeMinutes, now);
        return true;
    }

    private void armReminder(AlarmManager am, String action, long id, int offset,
                             long occurrence, int leadMinutes, long now) {
        PendingIntent pi = broadcast(action, id, offset);
        long at = occurrence - leadMinutes * 60_000L;
        if (occurrence <= 0 || leadMinutes <= 0 || at <= now) {
            am.cancel(pi);
            return;
        }
        try {
            // Not an alarm clock, so the status bar's next alarm stays the ring itself.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (SecurityException se) {
            Log.w(TAG, action + " denied for v2 id=" + id, se);
        }
    }

    /** Cancels the ring and the reminders of this alarm. */
    public void cancel(long id) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        String[] actions = {ACTION_FIRE, ACTION_PRE_ALERT, ACTION_BEDTIME};
        int[] offsets = {0, 2, 3};
        for (int i = 0; i < actions.length; i++) {
            PendingIntent pi = broadcast(actions[i], id, offsets[i]);
            am.cancel(pi);
            pi.cancel();
        }
    }

    /** Re-arms every stored v2 alarm. */
    public void rearmAll() {
        for (Alarm2Store.AlarmRecord r : store.all().values()) arm(r);
    }

    public boolean canScheduleExact() {
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    /**
     * Next ring: a running snooze first, a timer's fireAtMillis, else the next time on a day of
     * daysMask (bit 0 = Monday) or on fireDate, skipping skipNextDate. 0 when there is none.
     */
    private static long nextFireMillis(Alarm2Store.AlarmRecord rec, long now) {
        if (rec.snoozedUntilMillis > now) return rec.snoozedUntilMillis;
        if (Alarm2Store.KIND_TIMER.equals(rec.kind)) {
            return rec.fireAtMillis > now ? rec.fireAtMillis : 0L;
        }
        if (rec.time == null || !rec.time.matches("^\\d{1,2}:\\d{2}$")) return 0L;
        String[] hm = rec.time.split(":");
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(now);
        boolean dated = rec.daysMask == 0 && rec.fireDate != null
                && rec.fireDate.matches("^\\d{4}-\\d{2}-\\d{2}$");
        if (dated) {
            String[] ymd = rec.fireDate.split("-");
            cal.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        }
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Fifteen probes: a weekly day whose next date is skipped is found a week later.
        for (int k = 0; k < (dated ? 1 : 15); k++) {
            Calendar probe = (Calendar) cal.clone();
            probe.add(Calendar.DAY_OF_MONTH, k);
            if (probe.getTimeInMillis() <= now) continue;
            if (rec.daysMask != 0 && (rec.daysMask & dayBit(probe)) == 0) continue;
            String date = String.format(Locale.US, "%04d-%02d-%02d", probe.get(Calendar.YEAR),
                    probe.get(Calendar.MONTH) + 1, probe.get(Calendar.DAY_OF_MONTH));
            if (date.equals(rec.skipNextDate)) continue;
            return probe.getTimeInMillis();
        }
        return 0L;
    }

    /** Monday = bit 0 … Sunday = bit 6. */
    private static int dayBit(Calendar c) {
        return 1 << ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7);
    }

    private PendingIntent broadcast(String action, long id, int offset) {
        Intent i = new Intent(ctx, Alarm2Receiver.class)
                .setAction(action)
                .putExtra(Alarm2Service.EXTRA_ALARM_ID, id);
        return PendingIntent.getBroadcast(ctx, requestCode(id, offset), i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static int requestCode(long id, int offset) {
        return (int) ((REQUEST_BASE + id * 8L + offset) & 0x7fffffffL);
    }
}
