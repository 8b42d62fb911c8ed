/*
 * Builds RemoteMessage objects from string key-value bundles and passes them straight to
 * GarravanMessagingService.onMessageReceived, as Firebase would deliver them. Before each test a
 * local GarravanServer is started on a free port with stubs/server-data.json, and it is stopped
 * after the test; pushes point at it through state_url and summary_url. Each test then checks what
 * that push leads to: a notification, stored and armed alarms, a started Alarm2Service, an event
 * for the web app, or redrawn widgets. PushNotificationsPlugin.lastMessage is static, so it is
 * cleared in setUp.
 */
package com.garravan.app.alarms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.garravan.app.BridgeTestSupport;
import com.garravan.app.MainActivity;
import com.garravan.app.R;
import com.garravan.app.widgets.TasksWidgetProvider;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.nio.file.Path;

import stubs.GarravanServer;

/** Pushes as Firebase delivers them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GarravanMessagingServiceTest {
    private GarravanServer server;
    private GarravanMessagingService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and url() gives the base address the pushes use.
        server = GarravanServer.start(Path.of("stubs/server-data.json"), 0);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(GarravanMessagingService.class);
        // Clearing this means a message left from an earlier test cannot satisfy the assertions
        // here.
        PushNotificationsPlugin.lastMessage = null;
    }

    @After
    public void tearDown() { server.stop(); }

    private static RemoteMessage push(String... kv) {
        Bundle b = new Bundle();
        // Reads the arguments as key-value pairs, so push("type", "x") gives {type=x}; an odd
        // count throws on the last key.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return new RemoteMessage(b);
    }

    private Notification shown(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void plainPushShowsNotificationThatOpensItsPath() {
        // The gcm.n keys carry a notification payload the way Firebase puts it into the data
        // bundle; the notification opens MainActivity with only the path of the url.
        service.onMessageReceived(push("gcm.n.e", "1", "gcm.n.title", "Reminder", "gcm.n.body", "Call Ana",
                "url", "https://app.sample.example/task/7"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Reminder", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/task/7", open.getStringExtra("open_path"));
        assertNull("a plain push is not passed on to the web app", PushNotificationsPlugin.lastMessage);
    }

    @Test
    public void resyncArmsWhatTheStateUrlReturns() {
        // The resync loads the state from the server data, which stores alarm 5 as "Wake up", arms
        // it, and sets one system alarm.
        service.onMessageReceived(push("type", "clk2_resync", "state_url", server.url() + "/api/clk2/native-state"));
        Alarm2Store.AlarmRecord r = new Alarm2Store(app).get(5);
        assertEquals("Wake up", r.label);
        assertTrue(r.armed);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    @Config(shadows = BridgeTestSupport.ShadowServiceWorkerController.class)
    public void typedPushReachesTheWebApp() {
        // The push arrives before any listener exists, and the listener added afterwards still
        // gets it in its answer.
        MainActivity a = BridgeTestSupport.startMain(null).get();
        service.onMessageReceived(push("type", "widget_resync"));
        String js = BridgeTestSupport.call(a, "PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
        assertTrue(js, js.contains("\"type\":\"widget_resync\""));
    }

    @Test
    public void ringStartsTheRingWhenTheAlarmDidNotFireAndNotifiesWhenTooLate() {
        String state = server.url() + "/api/clk2/native-state";
        long now = System.currentTimeMillis();
        // A ring push that is due now starts Alarm2Service for alarm 5.
        service.onMessageReceived(push("type", "clk2_ring", "alarm_id", "5", "fire_at_ms", "" + now, "state_url", state));
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(Alarm2Service.class.getName(), ring.getComponent().getClassName());
        assertEquals(5L, ring.getLongExtra("alarmId", 0));

        // The same push 31 minutes late starts no service and instead shows a notification with
        // the push's title and path.
        service.onMessageReceived(push("type", "clk2_ring", "alarm_id", "5", "fire_at_ms", "" + (now - 31 * 60_000L),
                "state_url", state, "title", "Wake up", "url", "/budilica3?v2_alarm=5"));
        assertNull(shadowOf(app).getNextStartedService());
        Notification n = shown(7805);
        assertEquals("Wake up", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("/budilica3?v2_alarm=5", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open_path"));
    }

    @Test
    public void widgetResyncFetchesTheSummaryAndRedrawsTheWidgets() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Makes one tasks widget with the cards layout, so the resync has a widget to redraw.
        int id = widgets.createWidget(TasksWidgetProvider.class, R.layout.widget_cards);
        service.onMessageReceived(push("type", "widget_resync", "summary_url", server.url() + "/api/widgets/summary"));
        View v = widgets.getViewFor(id);
        // The count of 3 comes from the summary that the server serves.
        assertEquals("3", ((TextView) v.findViewById(R.id.widget_count)).getText().toString());
    }
}
