package com.garravan.app.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Computes the next-fire timestamp from an {@link AlarmStore.AlarmRecord},
 * registers a {@link AlarmManager#setAlarmClock(android.app.AlarmManager.AlarmClockInfo,
 * android.app.PendingIntent) alarm-clock} slot, and cancels stale slots.
 *
 * <p>Repeating-day alarms ({@code daysMask != 0}) are NOT re-armed through
 * {@code setAlarmClock}'s repeat semantics (Android's API doesn't support
 * that). Instead the receiver re-arms the next occurrence after each fire.
 *
 * <p>The PendingIntent request code is derived from the {@code alarmId}, so
 * cancelling is just {@code cancel(pi)} on the matching code.
 *
 * <p>The companion {@link AlarmReceiver} catches the broadcast and starts
 * {@link AlarmService}.
 */
public final class AlarmScheduler {

    private static final String TAG = "GarravanAlarms";

    /** Action carried by the PendingIntent fired at the moment the alarm wakes. */
    public static final String ACTION_FIRE = "com.garravan.app.alarms.ACTION_FIRE";

    /** Extra key for the alarm record id. */
    public static final String EXTRA_ALARM_ID = "alarmId";
    /**
     * Carries fireAt as a decimal millisecond string.
     */
    public static final String EXTRA_OCCURRENCE_ISO = "occurrenceIso";

    private final Context ctx;
    private final AlarmStore store;

    public AlarmScheduler(Context ctx) {
        // Holds the application context, so a scheduler kept in a field does not pin an activity.
        this.ctx = ctx.getApplicationContext();
        this.store = new AlarmStore(ctx);
    }

    /** Arm or re-arm an alarm. If the alarm is already armed under the same
     *  id it's replaced. Cancels the alarm if it has no next occurrence
     *  (e.g. {@code daysMask == 0} with a past date). */
    public void arm(AlarmStore.AlarmRecord rec) {
        long now = System.currentTimeMillis();
        long fireAt = nextFireMillis(rec, now);
        // 0 means exhausted; cancelling clears any slot left over from an earlier arm.
        if (fireAt <= 0) {
            cancel(rec.id);
            return;
        }

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) { Log.w(TAG, "no AlarmManager service"); return; }

        Intent fire = new Intent(ctx, AlarmReceiver.class)
                .setAction(ACTION_FIRE)
                .putExtra(EXTRA_ALARM_ID, rec.id)
                .putExtra(EXTRA_OCCURRENCE_ISO, String.valueOf(fireAt));
        // PendingIntent request code derived from the id so each alarm has
        // a stable PI we can cancel by re-deriving the same request code.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, requestCode(rec.id, 0), fire, flagImmutable() | PendingIntent.FLAG_UPDATE_CURRENT);
        // The "show" PI is what the user sees in the system's "next alarm"
        // status-bar tap — we route it back to the app's launch activity.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // With no launch intent, the status-bar tap reuses the fire intent.
        PendingIntent show = launch == null ? pi : PendingIntent.getActivity(ctx,
                requestCode(rec.id, 1),
                launch,
                flagImmutable() | PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(fireAt, show);
        try {
            // Can throw SecurityException when exact alarms are not allowed; the alarm then stays
            // unarmed.
            am.setAlarmClock(info, pi);
            Log.i(TAG, "armed alarm id=" + rec.id + " at=" + fireAt + " (" + ((fireAt - System.currentTimeMillis()) / 1000) + "s from now)");
        } catch (SecurityException se) {
            Log.w(TAG, "setAlarmClock denied for id=" + rec.id, se);
        }
    }

    /** Cancel any pending occurrence for this alarm. */
    public void cancel(long alarmId) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // PendingIntent matching ignores extras, so component, action and request code are enough
        // to find the armed slot.
        Intent fire = new Intent(ctx, AlarmReceiver.class).setAction(ACTION_FIRE);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, requestCode(alarmId, 0), fire, flagImmutable() | PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        // Also invalidates the PendingIntent itself, so the next arm builds a fresh one.
        pi.cancel();
    }

    /** Re-arm every alarm currently in the store. */
    public void rearmAll() {
        // Exhausted records are cancelled, not armed, because arm cancels when fireAt is 0.
        for (AlarmStore.AlarmRecord r : store.all().values()) arm(r);
    }

    /** Pure next-fire calculator. Returns 0 if the alarm is exhausted
     *  (no future occurrence). */
    public static long nextFireMillis(AlarmStore.AlarmRecord rec, long now) {
        if ("timer".equals(rec.kind)) {
            // The timer must lie strictly after now; a timer due exactly now returns 0.
            return rec.fireAtMillis > now ? rec.fireAtMillis : 0L;
        }
        // Clock alarms
        if (rec.time == null || !rec.time.matches("^\\d{1,2}:\\d{2}$")) return 0L;
        String[] hm = rec.time.split(":");
        int hh = Integer.parseInt(hm[0]);
        int mm = Integer.parseInt(hm[1]);
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(now);
        if (rec.daysMask == 0) {
            // One-shot — use explicit fireDate if provided, else next HH:MM.
            if (rec.fireDate != null && rec.fireDate.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
                String[] ymd = rec.fireDate.split("-");
                Calendar c2 = Calendar.getInstance(TimeZone.getDefault());
                // Calendar months are 0-based, so "-03-" becomes 2. Lenient rollover sends day 31
                // of a 30-day month to the 1st of the next.
                c2.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]), hh, mm, 0);
                c2.set(Calendar.MILLISECOND, 0);
                return c2.getTimeInMillis() > now ? c2.getTimeInMillis() : 0L;
            }
            cal.set(Calendar.HOUR_OF_DAY, hh);
            cal.set(Calendar.MINUTE, mm);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Adding a day keeps the wall-clock time across DST changes.
            if (cal.getTimeInMillis() <= now) cal.add(Calendar.DAY_OF_MONTH, 1);
            return cal.getTimeInMillis();
        }
        // Repeating days. Try today and the next 7 days; pick the first
        // instant > now whose day bit is set in daysMask.
        cal.set(Calendar.HOUR_OF_DAY, hh);
        cal.set(Calendar.MINUTE, mm);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Eight probes, not seven: if today's time has passed, the same weekday a week later must
        // still be reachable. For example, with a Monday-only mask (1) at Monday 08:00 and a 07:00
        // alarm, k=7 is chosen.
        for (int k = 0; k < 8; k++) {
            Calendar probe = (Calendar) cal.clone();
            probe.add(Calendar.DAY_OF_MONTH, k);
            if (probe.getTimeInMillis() <= now) continue;
            int jsDow = dowToBit(probe.get(Calendar.DAY_OF_WEEK));
            if ((rec.daysMask & jsDow) != 0) return probe.getTimeInMillis();
        }
        // Reached only when no bit among the low seven is set in daysMask.
        return 0L;
    }

    /** Map {@link Calendar#DAY_OF_WEEK} (Mon=2..Sun=1) → day bit
     *  (Mon=1, Tue=2, Wed=4, … Sun=64). */
    private static int dowToBit(int calDow) {
        switch (calDow) {
            case Calendar.MONDAY:    return 1 << 0;
            case Calendar.TUESDAY:   return 1 << 1;
            case Calendar.WEDNESDAY: return 1 << 2;
            case Calendar.THURSDAY:  return 1 << 3;
            case Calendar.FRIDAY:    return 1 << 4;
            case Calendar.SATURDAY:  return 1 << 5;
            case Calendar.SUNDAY:    return 1 << 6;
            // Unreachable for valid DAY_OF_WEEK values; a 0 bit never matches.
            default: return 0;
        }
    }

    private static int flagImmutable() {
        // FLAG_IMMUTABLE exists from API 23.
        return PendingIntent.FLAG_IMMUTABLE;
    }

    /** Stable request code derived from alarm id + a small discriminator so
     *  the fire PI and the show PI don't collide. */
    private static int requestCode(long alarmId, int discriminator) {
        // Multiply by 8 to leave room for discriminators 0..7. For example, id 5 gives 40 for fire
        // and 41 for show.
        long v = (alarmId * 8L) + discriminator;
        // Masked to a non-negative int. Codes stay distinct only for ids below 2^28.
        return (int) (v & 0x7fffffffL);
    }
}
