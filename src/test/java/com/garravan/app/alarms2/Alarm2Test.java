/*
 * Robolectric tests of the GarravanAlarmsV2 plug-in and Alarm2Service: alarms are synced through
 * the bridge, fired from the shadow AlarmManager, and the ACTION_START that the receiver asks for
 * is run in a service built by the test. Plug-in calls such as snooze and stop answer ok and start
 * the service, and toService passes that start intent on to the running instance. Events come back
 * to the WebView under the callback id ev-NAME that listen registers, and lastJs reads only the
 * last evaluated script. Loopback HttpServers stand in for the tone and ring-check endpoints, and
 * tests that wait on timeouts advance time with BridgeTestSupport.idle.
 */
package com.garravan.app.alarms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.garravan.app.BridgeTestSupport;
import com.garravan.app.MainActivity;
import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The web app's v2 alarms synced, armed, rung, snoozed, stopped; the alarm face; reminders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTestSupport.ShadowServiceWorkerController.class)
public class Alarm2Test {

    private final Application app = ApplicationProvider.getApplicationContext();
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * The system AlarmManager is used for getNextAlarmClock, and its shadow is used to fire and
     * inspect alarms.
     */
    private final ShadowAlarmManager sam = shadowOf(am);

    @Test
    public void syncArmsRepeatingAlarmWhoseFireRingsAndReArms() throws Exception {
        // Gives every data source a playable 1000 ms length, so the service's player can start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity a = BridgeTestSupport.startMain(null).get();
        listen(a, "v2AlarmFired");
        // The next local 07:00 in millis, used to check where the alarm clock is armed.
        long at = millis(next0700());
        // daysMask 127 sets all seven day bits; the answer must report one alarm synced and none
        // failed.
        String js = sync(a, "{\"id\":41,\"label\":\"Posao\",\"time\":\"07:00\",\"daysMask\":127}");
        assertTrue(js, js.contains("\"count\":1") && js.contains("\"failed\":0"));
        assertEquals(at, am.getNextAlarmClock().getTriggerTime());

        Alarm2Service s = fireAndRing();
        // After firing, the alarm is armed again, and the next 07:00 is still the same instant
        // because real time has not reached it.
        assertEquals(at, am.getNextAlarmClock().getTriggerTime());
        assertEquals(41L, Alarm2Service.ringingId());
        assertEquals("Posao", shadowOf(nm()).getAllNotifications().get(0).extras.getString("android.title"));
        // The ring starts the alarm face activity with the alarm id as an extra.
        Intent face = shadowOf(app).getNextStartedActivity();
        assertEquals(41L, face.getLongExtra(Alarm2Service.EXTRA_ALARM_ID, 0L));
        assertTrue(lastJs(a).contains("ev-v2AlarmFired"));
        // A start that arrives while it rings releases the ringing player before the new one.
        MediaPlayer ringing = player(s);
        // A second start for the same alarm, with start id 2, while the first one is still
        // ringing.
        s.onStartCommand(new Intent(app, Alarm2Service.class).setAction(Alarm2Service.ACTION_START)
                .putExtra(Alarm2Service.EXTRA_ALARM_ID, 41L), 0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringing).getState());
        // Destroys the service so the test does not end with the ring still running.
        s.onDestroy();
    }

    @Test
    public void aCustomToneThatBreaksOffOrCannotPlayIsNotKeptAndABundledToneRings() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, which base reads back.
        HttpServer srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        srv.createContext("/tone.mp3", ex -> {
            // The connection drops after the first 10 bytes.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[10]);
            ex.getResponseBody().flush();
            throw new java.io.IOException("dropped");
        });
        // Serves a complete 200 response whose body is an HTML page and not audio.
        srv.createContext("/expired.mp3", ex -> {
            byte[] page = "<html>Link expired</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        srv.start();
        // Only the bundled tones play; the page is nothing the player can read.
        int classic = app.getResources().getIdentifier("classic", "raw", app.getPackageName());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + classic)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        try {
            String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + srv.getAddress().getPort();
            // Both custom tones fail, one cut off and one unplayable; the second service must
            // still play, and the tone cache directory must be empty, so neither download is kept.
            ring(47, base + "/tone.mp3");
            Alarm2Service s = ring(48, base + "/expired.mp3");
            assertTrue(player(s).isPlaying());
            assertEquals(0, new File(app.getCacheDir(), "alarm-tones-v2").listFiles().length);
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            srv.stop(0);
        }
    }

    /**
     * Stores a record with a custom tone and starts the service for it directly, without the
     * plug-in or an alarm firing.
     */
    private Alarm2Service ring(long id, String customSoundUrl) {
        Alarm2Store.AlarmRecord r = new Alarm2Store.AlarmRecord();
        r.id = id;
        r.soundKey = "custom";
        r.customSoundUrl = customSoundUrl;
        new Alarm2Store(app).upsert(r);
        return Robolectric.buildService(Alarm2Service.class, new Intent(app, Alarm2Service.class)
                .setAction(Alarm2Service.ACTION_START).putExtra(Alarm2Service.EXTRA_ALARM_ID, id)).create().startCommand(0, 1).get();
    }

    @Test
    public void snoozeReArmsUntilTheLimitThenDismisses() {
        MainActivity a = BridgeTestSupport.startMain(null).get();
        listen(a, "v2AlarmSnoozed");
        listen(a, "v2AlarmDismissed");
        // A timer one hour ahead that allows one 5-minute snooze.
        sync(a, "{\"id\":42,\"kind\":\"timer\",\"fireAtMillis\":" + (System.currentTimeMillis() + 3_600_000L)
                + ",\"snoozeMinutes\":5,\"snoozeLimit\":1}");
        Alarm2Service s = fireAndRing();
        long before = System.currentTimeMillis();
        toService(s, BridgeTestSupport.call(a, "GarravanAlarmsV2", "snooze", "{}"));
        // The re-armed alarm clock minus 5 minutes must fall between the time taken before the
        // snooze and now.
        long in5 = am.getNextAlarmClock().getTriggerTime() - 300_000L;
        assertTrue(in5 >= before && in5 <= System.currentTimeMillis());
        assertTrue(lastJs(a).contains("ev-v2AlarmSnoozed"));
        // A snooze ends the current ring.
        assertFalse(Alarm2Service.isRinging());

        // The snoozed alarm fires again, and a second snooze goes over the limit of 1, so it is
        // dismissed and no alarm clock is left.
        s = fireAndRing();
        toService(s, BridgeTestSupport.call(a, "GarravanAlarmsV2", "snooze", "{}"));
        assertTrue(lastJs(a).contains("ev-v2AlarmDismissed"));
        assertNull(am.getNextAlarmClock());
        assertFalse(Alarm2Service.isRinging());
    }

    @Test
    public void stopDismissesAndPostsToTheServer() throws Exception {
        // Holds at most four path-and-body records; add throws once it is full.
        BlockingQueue<String> posts = new ArrayBlockingQueue<>(4);
        HttpServer srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        srv.createContext("/", ex -> {
            posts.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 200 with length -1 sends no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        srv.start();
        try {
            MainActivity a = BridgeTestSupport.startMain(null).get();
            listen(a, "v2AlarmDismissed");
            String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + srv.getAddress().getPort();
            // The ring-check URL carries alarm id 43 under base/clk2.
            sync(a, "{\"id\":43,\"kind\":\"timer\",\"fireAtMillis\":" + (System.currentTimeMillis() + 3_600_000L)
                    + ",\"ringCheckUrl\":\"" + base + "/clk2/should-ring/43\"}");
            Alarm2Service s = fireAndRing();
            toService(s, BridgeTestSupport.call(a, "GarravanAlarmsV2", "stop", "{}"));
            assertFalse(Alarm2Service.isRinging());
            assertTrue(lastJs(a).contains("ev-v2AlarmDismissed"));
            // The server handler records the post on its own thread, so the test waits up to 10
            // seconds for it.
            String post = posts.poll(10, TimeUnit.SECONDS);
            // A stop is reported to the server by a POST to /api/clk2/native-event/43 with the
            // body {"event":"dismissed"}.
            assertEquals("/api/clk2/native-event/43 {\"event\":\"dismissed\"}", post);
        } finally {
            srv.stop(0);
        }
    }

    @Test
    public void anUnansweredRingStopsAfter15MinutesAsMissed() {
        // A record with only an id set, and everything else at its defaults.
        Alarm2Store.AlarmRecord r = new Alarm2Store.AlarmRecord();
        r.id = 46;
        new Alarm2Store(app).upsert(r);
        Robolectric.buildService(Alarm2Service.class, new Intent(app, Alarm2Service.class)
                .setAction(Alarm2Service.ACTION_START).putExtra(Alarm2Service.EXTRA_ALARM_ID, 46L)).create().startCommand(0, 1);
        // After 14 minutes it is still ringing, and one more minute ends it.
        BridgeTestSupport.idle(14 * 60_000L);
        assertTrue(Alarm2Service.isRinging());
        BridgeTestSupport.idle(60_000L);
        assertFalse(Alarm2Service.isRinging());
        // The missed ring leaves a notification under 7700 + alarm id, here 7746.
        assertNotNull(shadowOf(nm()).getNotification(7700 + 46));
    }

    @Test
    public void alarmFaceLeadsMainActivityToTheRingPage() {
        // The alarm face for id 44 starts MainActivity, and that intent is then used to start it.
        Robolectric.buildActivity(Alarm3Activity.class,
                new Intent(app, Alarm3Activity.class).putExtra(Alarm2Service.EXTRA_ALARM_ID, 44L)).setup();
        Intent main = shadowOf(app).getNextStartedActivity();
        MainActivity a = BridgeTestSupport.startMain(main).get();
        // MainActivity loads the ring page with the alarm id in the v2_alarm query.
        assertEquals("https://app.sample.example/budilica3?v2_alarm=44", BridgeTestSupport.loadedUrl(a));
    }

    @Test
    public void weekdaysAndSkipNextDatePickTheRingAndThePreAlertShows() {
        MainActivity a = BridgeTestSupport.startMain(null).get();
        LocalDateTime first = next0700();
        // The day after the first 07:00, at the same time of day.
        LocalDateTime second = first.plusDays(1);
        // Monday is bit 0; the first day is skipped, so the ring is on the second.
        int mask = (1 << (first.getDayOfWeek().getValue() - 1)) | (1 << (second.getDayOfWeek().getValue() - 1));
        // skipNextDate is the first date, and a pre-alert is asked for 5 minutes before the ring.
        sync(a, "{\"id\":45,\"time\":\"07:00\",\"daysMask\":" + mask + ",\"skipNextDate\":\""
                + first.toLocalDate() + "\",\"preAlertMinutes\":5}");
        assertEquals(millis(second), am.getNextAlarmClock().getTriggerTime());

        // The earliest scheduled alarm is the pre-alert, 300000 ms before the ring on the second
        // day.
        ShadowAlarmManager.ScheduledAlarm pre = sam.peekNextScheduledAlarm();
        assertEquals(millis(second) - 300_000L, pre.getTriggerAtMs());
        sam.fireAlarm(pre);
        BridgeTestSupport.idle(100);
        // The pre-alert only shows a notification under this fixed id and starts no service, so
        // nothing rings.
        assertNotNull(shadowOf(nm()).getNotification(760_000_000 + 90));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    private static String sync(MainActivity a, String alarm) {
        // Sends a single alarm in the list the plug-in expects.
        return BridgeTestSupport.call(a, "GarravanAlarmsV2", "sync", "{\"alarms\":[" + alarm + "],\"confined\":true}");
    }

    /** Registers a JS listener the way the web app does; its events come back under ev-NAME. */
    private static void listen(MainActivity a, String event) {
        // Posts an addListener message to the bridge's androidBridge JavaScript interface in the
        // same way the web app does; idling lets the bridge handle it before any event is sent.
        MessageHandler h = (MessageHandler) shadowOf(BridgeTestSupport.webView(a)).getJavascriptInterface("androidBridge");
        h.postMessage("{\"callbackId\":\"ev-" + event + "\",\"pluginId\":\"GarravanAlarmsV2\",\"methodName\":\"addListener\","
                + "\"options\":{\"eventName\":\"" + event + "\"}}");
        BridgeTestSupport.idle(300);
    }

    /** Fires the next armed alarm and runs the service start that its receiver asks for. */
    private Alarm2Service fireAndRing() {
        // Fires the earliest scheduled alarm, and idling lets its receiver run and ask for the
        // service start.
        sam.fireAlarm(sam.peekNextScheduledAlarm());
        BridgeTestSupport.idle(100);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Alarm2Service.ACTION_START, start.getAction());
        // Start id 1 on a new service.
        Alarm2Service s = Robolectric.buildService(Alarm2Service.class, start).create().startCommand(0, 1).get();
        BridgeTestSupport.idle(300);
        return s;
    }

    private static MediaPlayer player(Alarm2Service s) throws Exception {
        java.lang.reflect.Field f = Alarm2Service.class.getDeclaredField("player");
        f.setAccessible(true);
        return (MediaPlayer) f.get(s);
    }

    /** Hands the intent the plug-in sent to the running service. */
    private void toService(Alarm2Service s, String js) {
        // The plug-in call has to answer ok, and it has to have started the service, whose intent
        // is taken next.
        assertTrue(js, js.contains("\"ok\":true"));
        // Start id 2 is used for every hand-off.
        s.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        BridgeTestSupport.idle(300);
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String lastJs(MainActivity a) {
        // Only the script evaluated last is returned, so each event has to be checked right after
        // the step that sends it.
        return shadowOf(BridgeTestSupport.webView(a)).getLastEvaluatedJavascript();
    }

    private static LocalDateTime next0700() {
        // Today at 07:00 if that is still strictly ahead in local time, otherwise tomorrow at
        // 07:00.
        LocalDateTime t = LocalDateTime.now().withHour(7).withMinute(0).withSecond(0).withNano(0);
        return t.isAfter(LocalDateTime.now()) ? t : t.plusDays(1);
    }

    private static long millis(LocalDateTime t) {
        // Converts in the system default zone, the same zone the device alarms use here.
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
