package com.garravan.app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.garravan.app.BridgeTestSupport;
import com.garravan.app.MainActivity;
import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTestSupport.ShadowServiceWorkerController.class)
public class TimerOverlayTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service with the intent the plug-in sent. */
    private ServiceController<TimerOverlayService> startSent(ServiceController<TimerOverlayService> sc) {
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(TimerOverlayService.class.getName(), sent.getComponent().getClassName());
        if (sc == null) sc = Robolectric.buildService(TimerOverlayService.class, sent).create();
        return sc.withIntent(sent).startCommand(0, 1);
    }

    /** The overlay window, or null. */
    private ViewGroup overlay() {
        WindowManager wm = app.getSystemService(WindowManager.class);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return (ViewGroup) v;
        }
        return null;
    }

    /** The texts of row i: icon, clock, label. */
    private String row(int i) {
        ViewGroup r = (ViewGroup) ((ViewGroup) overlay().getChildAt(1)).getChildAt(i);
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < r.getChildCount(); k++) b.append(k > 0 ? " " : "").append(((TextView) r.getChildAt(k)).getText());
        return b.toString();
    }

    private static String title() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(8801).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void permissionShowRowsTapAndClose() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = BridgeTestSupport.startMain(null).get();
        assertTrue(BridgeTestSupport.call(a, "GarravanTimerOverlay", "hasPermission", "{}").contains("\"granted\":false"));
        shadowOf(app).clearNextStartedActivities();
        BridgeTestSupport.call(a, "GarravanTimerOverlay", "requestPermission", "{}");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.garravan.app", settings.getDataString());
        ShadowSettings.setCanDrawOverlays(true);

        // the web app listens for overlayClosed (a kept call: no answer until the event)
        MessageHandler h = (MessageHandler) shadowOf(BridgeTestSupport.webView(a)).getJavascriptInterface("androidBridge");
        h.postMessage("{\"callbackId\":\"closed-1\",\"pluginId\":\"GarravanTimerOverlay\",\"methodName\":\"addListener\","
                + "\"options\":{\"eventName\":\"overlayClosed\"}}");
        assertTrue(BridgeTestSupport.call(a, "GarravanTimerOverlay", "hasPermission", "{}").contains("\"granted\":true"));

        long now = System.currentTimeMillis();
        BridgeTestSupport.call(a, "GarravanTimerOverlay", "show", "{\"items\":[{\"id\":1,\"label\":\"Jaja\",\"endsAtMillis\":"
                + (now + 119_900) + ",\"openPath\":\"/task/7\"},{\"id\":2,\"label\":\"Trk\",\"stopwatch\":true,\"startedAtMillis\":"
                + (now - 5_000) + "}]}");
        ServiceController<TimerOverlayService> sc = startSent(null);
        assertTrue(row(0), row(0).matches("⏳ 1:\\d\\d Jaja")); // clocks run on real time here
        assertTrue(row(1), row(1).matches("⏱ 0:\\d\\d Trk"));
        assertTrue(title(), title().matches("⏳ 1:\\d\\d · Jaja \\(\\+1\\)"));

        shadowOf(app).clearNextStartedActivities();
        ((ViewGroup) overlay().getChildAt(1)).getChildAt(0).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/task/7", open.getStringExtra("open_path"));

        overlay().getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(BridgeTestSupport.webView(a)).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"callbackId\":\"closed-1\"") && js.contains("\"success\":true"));
        assertNull(overlay());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    @Test
    public void singleTimerShowThenHide() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = BridgeTestSupport.startMain(null).get();
        long now = System.currentTimeMillis();
        BridgeTestSupport.call(a, "GarravanTimerOverlay", "show",
                "{\"label\":\"Pizza\",\"endsAtMillis\":" + (now + 119_900) + ",\"openPath\":\"/liste\"}");
        ServiceController<TimerOverlayService> sc = startSent(null);
        assertTrue(row(0), row(0).matches("⏳ 1:\\d\\d Pizza"));
        assertTrue(title(), title().matches("⏳ 1:\\d\\d · Pizza"));

        BridgeTestSupport.call(a, "GarravanTimerOverlay", "hide", "{}");
        startSent(sc);
        assertNull(overlay());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }
}
