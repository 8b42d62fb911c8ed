/*
 * Hosts the web app in a Capacitor bridge WebView and turns launch intents into WebView URLs on
 * the app origin. Native plugins are registered first, then each intent from onCreate or
 * onNewIntent goes through the share, v2 alarm, open_path, deep link and home handlers in that
 * order. Because the deep link handler writes open_path back into the intent, the later home
 * handler sees it and does nothing. Startup also retires v1 alarms once behind a preference flag,
 * rearms v2 alarms, and runs the alarm permission gate after a delay and again on each resume.
 * WebView loads are posted or delayed because the bridge may not be ready yet.
 */
package com.garravan.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garravan.app.alarms.AlarmScheduler;
import com.garravan.app.alarms.AlarmStore;
import com.garravan.app.alarms.GarravanAlarmsPlugin;
import com.garravan.app.alarms2.Alarm2PermissionGate;
import com.garravan.app.alarms2.Alarm2Scheduler;
import com.garravan.app.alarms2.GarravanAlarmsV2Plugin;
import com.garravan.app.launcher.GarravanLauncherPlugin;
import com.garravan.app.overlay.GarravanTimerOverlayPlugin;
import com.garravan.app.widgets.GarravanWidgetsPlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class MainActivity extends BridgeActivity {

    private static final String SHARE_BASE_URL = "https://app.sample.example/share";
    /**
     * Intent extra key for the v2 alarm id, read by readV2AlarmIdFromIntent.
     */
    private static final String EXTRA_V2_ALARM_ID = "v2_alarm_id";
    private static final String APP_ORIGIN = "https://app.sample.example";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registruj nativne Android plugine (alarmi v1 + v2, timer overlay, launcher, widgeti)
        registerPlugin(GarravanAlarmsPlugin.class);
        // Plugins must be registered before super.onCreate, which builds the bridge that loads
        // them.
        registerPlugin(GarravanAlarmsV2Plugin.class);
        registerPlugin(GarravanTimerOverlayPlugin.class);
        registerPlugin(GarravanLauncherPlugin.class);
        registerPlugin(GarravanWidgetsPlugin.class);

        super.onCreate(savedInstanceState);
        handleShareIntent(getIntent());
        handleV2AlarmLaunchIntent(getIntent());
        handleOpenPathIntent(getIntent());
        handleDeepLinkUri(getIntent());
        handleHomeLaunch(getIntent());
        // Jednom retiraj legacy v1 alarme.
        retireV1AlarmsOnce();
        // Ponovno zakazi v2 alarme pri svakom startu.
        try { new Alarm2Scheduler(getApplicationContext()).rearmAll(); } catch (Throwable ignore) {}
        // Provera permisija za budilicu, sa malim zakasnjenjem posle starta.
        permissionGate = new Alarm2PermissionGate(this);
        // The gate is created before the delayed lambda runs, so the lambda never sees a null
        // field. Startup passes false, while onResume passes true.
        new Handler(Looper.getMainLooper()).postDelayed(() -> permissionGate.checkAndPrompt(false), 1500);
    }

    /**
     * Stays null until onCreate assigns it, which is why onResume checks for null.
     */
    private Alarm2PermissionGate permissionGate;

    @Override
    public void onResume() {
        // onResume also runs right after onCreate, so a fresh launch checks once at once with true
        // and again 1500 ms later with false.
        super.onResume();
        // Po povratku u app ponovo proveri permisije za budilicu.
        if (permissionGate != null) permissionGate.checkAndPrompt(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent() so later reads see the newest intent, not the one the activity was
        // created with.
        setIntent(intent);
        handleShareIntent(intent);
        handleV2AlarmLaunchIntent(intent);
        handleOpenPathIntent(intent);
        handleDeepLinkUri(intent);
        handleHomeLaunch(intent);
    }

    /**
     * HOME intent bez open_path extra-a i bez URI podataka ucitava /launcher u WebView,
     * osim ako je WebView vec na launcher putanji.
     */
    private void handleHomeLaunch(Intent intent) {
        if (intent == null) return;
        if (!intent.hasCategory(Intent.CATEGORY_HOME)) return;
        // Preskoci ako intent nosi konkretnu app putanju
        String path = intent.getStringExtra("open_path");
        // An open_path extra or URI data means another handler already chose the page.
        if (!TextUtils.isEmpty(path)) return;
        if (intent.getData() != null) return;
        postToWebView(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView w = getBridge().getWebView();
                    if (w != null) {
                        String url = w.getUrl();
                        // Ako smo vec na launcher path-u, ne treba navigate
                        if (url == null || !url.contains("/launcher")) {
                            w.loadUrl(APP_ORIGIN + "/launcher");
                        }
                    }
                } catch (Throwable ignore) {}
            }
        });
    }

    /**
     * Intent sa "open_path" extra-om prosledjuje tu putanju WebView-u da otvori odgovarajuci view.
     */
    private void handleOpenPathIntent(Intent intent) {
        if (intent == null) return;
        final String path = intent.getStringExtra("open_path");
        if (TextUtils.isEmpty(path)) return;
        // Samo putanje na istom originu, da extra ne moze promeniti host
        if (!path.startsWith("/")) return;
        final String url = APP_ORIGIN + path;
        postToWebView(new Runnable() {
            @Override public void run() {
                try {
                    WebView w = getBridge().getWebView();
                    if (w != null) w.loadUrl(url);
                } catch (Throwable ignore) {}
            }
        });
    }

    /**
     * Normalizuj HTTPS app.sample.example/task/{ID}?... u open_path (sa query stringom).
     * garravan:// scheme handled in-place.
     */
    private void handleDeepLinkUri(Intent intent) {
        if (intent == null) return;
        Uri u = intent.getData();
        if (u == null) return;

        String scheme = u.getScheme();
        if ("https".equals(scheme) && "app.sample.example".equals(u.getHost())) {
            String p = u.getPath() == null ? "" : u.getPath();
            // Only task links are handled on the https host. Any other path on it is ignored.
            if (!p.startsWith("/task/")) return;
            // The encoded query is kept as is, so its escapes pass through unchanged. For example,
            // /task/42?tab=notes becomes open_path "/task/42?tab=notes".
            String q = u.getEncodedQuery();
            String full = p + (q != null && !q.isEmpty() ? "?" + q : "");
            intent.putExtra("open_path", full);
            handleOpenPathIntent(intent);
        } else if ("garravan".equals(scheme)) {
            // garravan://auto-login#... → load /auto-login page u WebView-u sa istim fragmentom
            if ("auto-login".equals(u.getHost()) && !TextUtils.isEmpty(u.getEncodedFragment())) {
                // The fragment is copied unchanged into the page URL.
                String loginUrl = APP_ORIGIN + "/auto-login#" + u.getEncodedFragment();
                postToWebView(new Runnable() {
                    @Override public void run() {
                        try {
                            WebView w = getBridge().getWebView();
                            if (w != null) w.loadUrl(loginUrl);
                        } catch (Throwable ignore) {}
                    }
                });
                // Returning here keeps the generic garravan mapping below from also loading
                // "/auto-login". Without a fragment, the link falls through to that mapping
                // instead.
                return;
            }
            String host = u.getHost() == null ? "" : u.getHost();
            String path = u.getPath() == null ? "" : u.getPath();
            String q = u.getEncodedQuery();
            String full = "/" + host + path + (q != null && !q.isEmpty() ? "?" + q : "");
            intent.putExtra("open_path", full);
            handleOpenPathIntent(intent);
        }
    }

    /**
     * Jednom otkazi i obrisi sve v1 alarme i zapamti to u preferences; posle toga
     * pri svakom startu samo pozovi rearmAll() v1 scheduler-a.
     */
    private void retireV1AlarmsOnce() {
        try {
            SharedPreferences mig = getSharedPreferences(PREFS_MIGRATIONS, MODE_PRIVATE);
            // Once the flag is set, later starts only rearm v1 through its scheduler.
            if (mig.getBoolean(KEY_V1_RETIRED, false)) {
                try { new AlarmScheduler(getApplicationContext()).rearmAll(); } catch (Throwable ignore) {}
                return;
            }
            AlarmStore store = new AlarmStore(getApplicationContext());
            AlarmScheduler scheduler = new AlarmScheduler(getApplicationContext());
            // Each stored id is cancelled before the store is cleared, since the ids come from the
            // store.
            for (Long id : store.all().keySet()) scheduler.cancel(id);
            store.clear();
            // The flag is written last, so any throwable before this point leaves it unset and the
            // retirement is retried on the next start.
            mig.edit().putBoolean(KEY_V1_RETIRED, true).apply();
        } catch (Throwable ignore) { /* best effort — ne ruši start */ }
    }

    private static final String KEY_V1_RETIRED = "alarms_v1_retired";
    private static final String PREFS_MIGRATIONS = "garravan_migrations";

    private static long readV2AlarmIdFromIntent(Intent intent) {
        // getLongExtra returns the 0 default when the extra is missing or is not a long. The
        // Bundle lookup below then covers Integer and String values.
        long fromField = intent.getLongExtra(EXTRA_V2_ALARM_ID, 0L);
        if (fromField > 0) return fromField;
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(EXTRA_V2_ALARM_ID)) return 0L;
        Object v = extras.get(EXTRA_V2_ALARM_ID);
        if (v instanceof Long) return (Long) v;
        if (v instanceof Integer) return ((Integer) v).longValue();
        if (v instanceof String) {
            // For example, "17" gives 17, while "abc" gives 0. The caller treats zero or less as
            // no alarm.
            try { return Long.parseLong((String) v); } catch (NumberFormatException e) { return 0L; }
        }
        return 0L;
    }

    /**
     * Preskoci loadUrl ako WebView vec prikazuje URL ovog alarma, ili (kod zakasnelih
     * pokusaja) ako je vec na /budilica3.
     */
    private static boolean shouldSkipV2RingLoadUrl(WebView w, long alarmId, long delayMs) {
        if (w == null) return true;
        try {
            String cur = w.getUrl();
            // A null URL means nothing has loaded yet, so the load should go ahead.
            if (cur == null) return false;
            // The id must be followed by a non-digit or the end. So alarm 12 does not match a URL
            // holding v2_alarm=123, but does match v2_alarm=12&x=1.
            if (alarmId > 0 && cur.matches(".*v2_alarm=" + alarmId + "(\\D.*)?")) return true;
            // Only delayed attempts skip for any /budilica3 page, so the first attempt still
            // switches from another alarm's ring page.
            if (delayMs > 0 && cur.contains("/budilica3")) return true;
        } catch (Throwable ignore) {}
        return false;
    }

    private void handleV2AlarmLaunchIntent(Intent intent) {
        if (intent == null) return;
        long alarmId = readV2AlarmIdFromIntent(intent);
        if (alarmId <= 0) return;
        String url = APP_ORIGIN + "/budilica3?v2_alarm=" + alarmId;
        // Vise pokusaja sa rastucim zakasnjenjem, jer bridge/WebView mozda jos nije spreman.
        Handler h = new Handler(Looper.getMainLooper());
        // Five attempts are made at 0, 280, 700, 1600 and 3200 ms. Once one of them has loaded the
        // ring URL, the later ones skip through shouldSkipV2RingLoadUrl.
        long[] delays = {0, 280, 700, 1600, 3200};
        for (final long delay : delays) {
            h.postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        Bridge b = getBridge();
                        // A missing bridge or WebView ends only this attempt, and later delays
                        // still try again.
                        if (b == null) return;
                        WebView w = b.getWebView();
                        if (w == null) return;
                        if (shouldSkipV2RingLoadUrl(w, alarmId, delay)) return;
                        w.loadUrl(url);
                    } catch (Throwable ignore) {}
                }
            }, delay);
        }
    }

    /**
     * ACTION_SEND sa tekstom (ili bez tipa) otvara /share rutu u WebView-u sa tekstom i naslovom.
     */
    private void handleShareIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action)) return;
        String type = intent.getType();
        // A null type is accepted, as is any text/ subtype. Other types such as image/png are
        // ignored.
        if (type != null && !type.startsWith("text/")) return;
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // At least one of text or subject is required.
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(subject)) return;

        // A null text becomes empty, so the URL always carries a text parameter.
        final String url = buildShareUrl(text == null ? "" : text, subject);
        postToWebView(new Runnable() {
            @Override public void run() {
                try {
                    WebView w = getBridge().getWebView();
                    if (w != null) w.loadUrl(url);
                } catch (Throwable ignore) {}
            }
        });
    }

    private String buildShareUrl(String text, String subject) {
        // For example, text "a b" with subject "Hi" gives .../share?text=a+b&title=Hi, since
        // URLEncoder writes spaces as plus signs.
        StringBuilder sb = new StringBuilder(SHARE_BASE_URL).append("?text=");
        sb.append(urlEncode(text));
        if (!TextUtils.isEmpty(subject)) {
            sb.append("&title=").append(urlEncode(subject));
        }
        return sb.toString();
    }

    private String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            // Any encoding failure, including a null input, yields an empty value instead of an
            // exception.
            return "";
        }
    }

    private void postToWebView(Runnable r) {
        try {
            WebView w = getBridge().getWebView();
            if (w != null) {
                // Posting to the WebView's own queue runs the action on the UI thread after any
                // pending work.
                w.post(r);
                return;
            }
        } catch (Throwable ignore) {}
        // Without a WebView, the action runs once after 600 ms. Each runnable fetches the WebView
        // again itself and does nothing if it is still missing.
        new Handler(Looper.getMainLooper()).postDelayed(r, 600);
    }

}
