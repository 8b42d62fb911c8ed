package com.garravan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTestSupport.ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void startsWithBridgeWebViewAndFivePlugins() {
        MainActivity a = BridgeTestSupport.startMain(null).get();
        assertNotNull(BridgeTestSupport.webView(a));
        assertEquals("https://app.sample.example", BridgeTestSupport.loadedUrl(a).replaceAll("/$", ""));
        for (String id : new String[] {"GarravanAlarms", "GarravanAlarmsV2", "GarravanTimerOverlay",
                "GarravanLauncher", "GarravanWidgets"}) {
            assertNotNull(id, a.getBridge().getPlugin(id));
        }
        String js = BridgeTestSupport.call(a, "GarravanAlarms", "list", "{}");
        assertTrue(js, js.contains("\"success\":true"));
    }
}
