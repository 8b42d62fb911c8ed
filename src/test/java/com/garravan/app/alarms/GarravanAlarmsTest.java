/*
 * Robolectric tests of the GarravanAlarms plug-in, with each call made through
 * BridgeTestSupport.call on a started MainActivity and its answer read back out of the JavaScript
 * callback string. The effects are checked on the shadow AlarmManager and on the activities and
 * services the application starts. One test takes a Monday alarm from scheduling through
 * AlarmReceiver, AlarmService and the snooze and dismiss buttons of AlarmActivity, and it reads
 * the service's private player and vibrator by reflection. Another test calls
 * AlarmScheduler.nextFireMillis directly on records built at fixed local times.
 */
package com.garravan.app.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.TextView;

import com.garravan.app.BridgeTestSupport;
import com.garravan.app.MainActivity;
import com.garravan.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTestSupport.ShadowServiceWorkerController.class)
public class GarravanAlarmsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this shadow belongs to the environment of the
     * test that is running.
     */
    private final ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));

    /** The data object of a plug-in answer as the web app gets it. */
    static JSONObject data(String js) throws Exception {
        // Keeps the text between the first '(' and the last ')', so the JSON argument may itself
        // contain parentheses; for example cb({"success":true,"data":{"count":2}}) gives the whole
        // object, and an answer without success fails with the full JavaScript as its message.
        JSONObject o = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertTrue(js, o.getBoolean("success"));
        return o.getJSONObject("data");
    }

    private List<Long> listed(MainActivity a) throws Exception {
        JSONArray arr = data(BridgeTestSupport.call(a, "GarravanAlarms", "list", "{}")).getJSONArray("alarms");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) ids.add(arr.getJSONObject(i).getLong("id"));
        // Sorting lets the tests compare ids without depending on the order the plug-in lists them
        // in.
        java.util.Collections.sort(ids);
        return ids;
    }

    @Test
    public void pluginSchedulesListsCancelsAndOpensPermissionScreens() throws Exception {
        MainActivity a = BridgeTestSupport.startMain(null).get();
        // One hour ahead, so the timer is still in the future when it is scheduled.
        long at = System.currentTimeMillis() + 3_600_000L;
        // Alarm 1 is a clock alarm on mask 31, which is bits 0 to 4 (Monday to Friday under the
        // bit order used further down), and alarm 2 is a timer at the absolute time.
        String two = "[{\"id\":1,\"time\":\"07:00\",\"daysMask\":31},{\"id\":2,\"kind\":\"timer\",\"fireAtMillis\":" + at + "}]";
        assertEquals(2, data(BridgeTestSupport.call(a, "GarravanAlarms", "schedule", "{\"alarms\":" + two + "}")).getInt("count"));
        // Each scheduled alarm takes exactly one AlarmManager entry.
        assertEquals(2, am.getScheduledAlarms().size());
        String three = "{\"alarms\":[{\"id\":3,\"kind\":\"timer\",\"fireAtMillis\":" + at + "}]";
        // With replaceAll false, alarm 3 is added next to 1 and 2.
        BridgeTestSupport.call(a, "GarravanAlarms", "schedule", three + ",\"replaceAll\":false}");
        assertEquals(List.of(1L, 2L, 3L), listed(a));
        // The same call without replaceAll replaces the whole set, so only alarm 3 is left, and it
        // has a single system alarm.
        BridgeTestSupport.call(a, "GarravanAlarms", "schedule", three + "}");
        assertEquals(List.of(3L), listed(a));
        assertEquals(1, am.getScheduledAlarms().size());
        BridgeTestSupport.call(a, "GarravanAlarms", "cancel", "{\"id\":3}");
        assertEquals(List.of(), listed(a));
        assertEquals(0, am.getScheduledAlarms().size());
        BridgeTestSupport.call(a, "GarravanAlarms", "schedule", "{\"alarms\":" + two + "}");
        BridgeTestSupport.call(a, "GarravanAlarms", "cancelAll", "{}");
        assertEquals(List.of(), listed(a));
        assertEquals(0, am.getScheduledAlarms().size());

        // With exact alarms disallowed, permissionsStatus must report denied; the full-screen
        // intent status is only checked to be one of its two values.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        JSONObject st = data(BridgeTestSupport.call(a, "GarravanAlarms", "permissionsStatus", "{}"));
        assertEquals("denied", st.getString("exactAlarm"));
        assertTrue(st.toString(), st.getString("fullScreenIntent").matches("granted|denied"));
        // Clearing first lets assertSettings pop exactly the two settings screens that the next
        // two calls open, in that order.
        shadowOf(app).clearNextStartedActivities();
        assertTrue(data(BridgeTestSupport.call(a, "GarravanAlarms", "requestFullScreenIntentPermission", "{}")).getBoolean("opened"));
        assertSettings(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
        assertTrue(data(BridgeTestSupport.call(a, "GarravanAlarms", "requestExactAlarmPermission", "{}")).getBoolean("opened"));
        assertSettings(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
    }

    private void assertSettings(String action) {
        // Takes the next started activity off the queue, so each call has to follow the plug-in
        // call that opened that screen.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(action, i.getAction());
        assertEquals(Uri.parse("package:com.garravan.app"), i.getData());
    }

    /** The service's player, or null once it is released. */
    private static Object player(AlarmService s) throws Exception {
        return field(s, "player");
    }

    private static Object field(AlarmService s, String name) throws Exception {
        // Throws NoSuchFieldException if AlarmService renames the field, which fails the test
        // rather than returning null.
        java.lang.reflect.Field f = AlarmService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(s);
    }

    @Test
    public void weeklyAlarmRingsRearmsSnoozesAndStops() throws Exception {
        // Every data source reports 1000 ms of length and no prepare delay, so the shadow player
        // can prepare and start whatever tone the service picks.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true); // rings over the lock screen
        MainActivity a = BridgeTestSupport.startMain(null).get();
        // daysMask 1 is Monday only, and a snooze is set to 5 minutes.
        BridgeTestSupport.call(a, "GarravanAlarms", "schedule",
                "{\"alarms\":[{\"id\":5,\"label\":\"Jutro\",\"time\":\"07:00\",\"daysMask\":1,\"snoozeMinutes\":5}]}");
        ShadowAlarmManager.ScheduledAlarm armed = am.getNextScheduledAlarm();
        // Hands the saved intent of the armed PendingIntent straight to the receiver, the same
        // intent the system would deliver when the alarm goes off.
        new AlarmReceiver().onReceive(app, shadowOf(armed.operation).getSavedIntent());
        // re-armed at once (the clock is real time here, so still at the same next Monday)
        assertEquals(5L, shadowOf(am.peekNextScheduledAlarm().operation).getSavedIntent().getLongExtra("alarmId", 0));

        // The receiver asked for AlarmService, and building it with that same intent reproduces
        // the start it requested.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<AlarmService> sc = Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
        AlarmService svc = sc.get();
        assertEquals(7421, shadowOf(svc).getLastForegroundNotificationId());
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Jutro", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(((android.media.MediaPlayer) player(svc)).isPlaying());
        Vibrator vib = (Vibrator) field(svc, "vibrator");
        assertTrue(shadowOf(vib).isVibrating());

        // The notification's full-screen intent is what opens AlarmActivity over the locked
        // screen, so the test builds the activity from it.
        AlarmActivity act = Robolectric.buildActivity(AlarmActivity.class,
                shadowOf(n.fullScreenIntent).getSavedIntent()).setup().get();
        assertEquals("Jutro", ((TextView) act.findViewById(R.id.alarmLabel)).getText().toString());
        // Snooze finishes the activity and starts the service with a snooze intent, which the test
        // delivers as start 2.
        act.findViewById(R.id.btnSnooze).performClick();
        assertTrue(act.isFinishing());
        // The bounds are taken before and after the service handles the snooze, so the snooze
        // alarm must lie 5 minutes after that handling.
        long before = System.currentTimeMillis() + 5 * 60_000L;
        sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertNull(player(svc));
        long snoozeAt = 0;
        for (ShadowAlarmManager.ScheduledAlarm s : am.getScheduledAlarms()) {
            // The snooze alarm of id 5 is found by its request code 42 (5 * 8 + 2) among all the
            // scheduled alarms.
            if (shadowOf(s.operation).getRequestCode() == 5 * 8 + 2) snoozeAt = s.triggerAtTime;
        }
        assertTrue(snoozeAt >= before && snoozeAt <= System.currentTimeMillis() + 5 * 60_000L);

        // Sending the original start again makes the service ring once more, so the dismiss path
        // can be tested.
        sc.withIntent(start).startCommand(0, 3);
        assertNotNull(player(svc));
        // A start that arrives while it rings releases the ringing player before the new one.
        Object ringing = player(svc);
        sc.withIntent(start).startCommand(0, 4);
        // END is the state of a released MediaPlayer.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((android.media.MediaPlayer) ringing).getState());
        act = Robolectric.buildActivity(AlarmActivity.class, shadowOf(n.fullScreenIntent).getSavedIntent()).setup().get();
        // Dismiss also goes through a service start, and after it the player is gone, vibration
        // has stopped and the service has left the foreground.
        act.findViewById(R.id.btnDismiss).performClick();
        sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 5);
        assertNull(player(svc));
        assertFalse(shadowOf(vib).isVibrating());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    private static long at(int y, int mo, int d, int h, int mi) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the seconds and milliseconds, so the result is the exact minute in the
        // default time zone; the month is given 1-based and passed to Calendar 0-based.
        c.clear();
        c.set(y, mo - 1, d, h, mi);
        return c.getTimeInMillis();
    }

    private static long next(String kind, String time, int daysMask, String fireDate, long fireAt, long now) {
        // Only the scheduling fields are set, and the rest keep their default values.
        AlarmStore.AlarmRecord r = new AlarmStore.AlarmRecord();
        r.kind = kind;
        r.time = time;
        r.daysMask = daysMask;
        r.fireDate = fireDate;
        r.fireAtMillis = fireAt;
        return AlarmScheduler.nextFireMillis(r, now);
    }

    @Test
    public void nextFireAcrossDaysAndWeeks() {
        // 2024-01-08 08:00 local time.
        long mon8 = at(2024, 1, 8, 8, 0); // a Monday
        // A timer gives back its own time only while that time is strictly after now; at exactly
        // now it gives 0, and so does the unparsable time "7am".
        assertEquals(mon8 + 1, next("timer", "", 0, null, mon8 + 1, mon8));
        assertEquals(0, next("timer", "", 0, null, mon8, mon8));
        assertEquals(0, next("clock", "7am", 1, null, 0, mon8));
        // one-shot: later today, else tomorrow; a fire date only while it lies ahead
        assertEquals(at(2024, 1, 8, 9, 30), next("clock", "9:30", 0, null, 0, mon8));
        // 07:00 has already passed at 08:00, so the alarm goes to 07:00 on the 9th.
        assertEquals(at(2024, 1, 9, 7, 0), next("clock", "07:00", 0, null, 0, mon8));
        assertEquals(at(2024, 2, 1, 7, 0), next("clock", "07:00", 0, "2024-02-01", 0, mon8));
        // A fire date of today at 07:00 lies behind 08:00, so the result is 0 and not the next
        // day.
        assertEquals(0, next("clock", "07:00", 0, "2024-01-08", 0, mon8));
        // weekly (bit0 Mon .. bit6 Sun): today when still ahead, a week on when passed, Sunday's bit
        assertEquals(at(2024, 1, 8, 9, 0), next("clock", "09:00", 1, null, 0, mon8));
        // Monday 07:00 has passed, so the alarm goes a week on, to the 15th.
        assertEquals(at(2024, 1, 15, 7, 0), next("clock", "07:00", 1, null, 0, mon8));
        // 64 is bit 6, Sunday, which is the 14th.
        assertEquals(at(2024, 1, 14, 7, 0), next("clock", "07:00", 64, null, 0, mon8));
        // Friday (16) on the 12th comes before Sunday on the 14th, and the earliest day is the one
        // chosen.
        assertEquals(at(2024, 1, 12, 7, 0), next("clock", "07:00", 16 | 64, null, 0, mon8));
        // 128 is bit 7, which matches no weekday, so there is no next fire.
        assertEquals(0, next("clock", "07:00", 128, null, 0, mon8));
    }
}
