package com.garravan.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part for tests and starts: Robolectric has no WebView provider, so the WebView
 * package is set and ServiceWorkerController is shadowed before MainActivity builds its bridge.
 * Use with {@code @Config(shadows = BridgeTestSupport.ShadowServiceWorkerController.class)}.
 */
public final class BridgeTestSupport {
    private BridgeTestSupport() {}

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Builds, starts and idles MainActivity with the given intent (null: the launcher intent). */
    public static ActivityController<MainActivity> startMain(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(2000);
        return c;
    }

    public static WebView webView(MainActivity a) {
        return a.getBridge().getWebView();
    }

    public static String loadedUrl(MainActivity a) {
        return shadowOf(webView(a)).getLastLoadedUrl();
    }

    /**
     * Calls a plug-in method as the web app does, through the androidBridge interface, and
     * returns the answer's JavaScript as the web app gets it (window.Capacitor.fromNative(...)).
     */
    public static String call(MainActivity a, String pluginId, String method, String optionsJson) {
        String id = "cb-" + System.nanoTime();
        MessageHandler h = (MessageHandler) shadowOf(webView(a)).getJavascriptInterface("androidBridge");
        h.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\""
                + method + "\",\"options\":" + optionsJson + "}");
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView(a)).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        throw new AssertionError("no answer from " + pluginId + "." + method);
    }

    /** Idles the main looper, running what is posted up to ms ahead. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }
}
