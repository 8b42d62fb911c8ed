/*
 * Robolectric tests that start MainActivity through BridgeTestSupport and check which app URL its
 * WebView loads for each kind of launch: plain start, shared text, deep links, the open_path and
 * v2_alarm_id extras and the HOME intent. Later intents go through deliver, which hands them to
 * the running activity and reads the last loaded URL, so an intent that loads nothing shows up as
 * the URL staying as it was. One test also checks the registered plug-ins, and another checks what
 * a start does with stored v1 alarms.
 */
package com.garravan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.garravan.app.alarms.AlarmScheduler;
import com.garravan.app.alarms.AlarmStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Every test builds MainActivity, whose setup reaches ServiceWorkerController, so the shadow
 * applies to the whole class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTestSupport.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /**
     * Expected URLs are compared as whole strings built on this origin.
     */
    private static final String APP = "https://app.sample.example";

    @Test
    public void startsWithBridgeWebViewAndFivePlugins() {
        MainActivity a = BridgeTestSupport.startMain(null).get();
        assertNotNull(BridgeTestSupport.webView(a));
        // The launch URL may end in a slash, so one trailing slash is stripped before comparing
        // with the bare origin.
        assertEquals("https://app.sample.example", BridgeTestSupport.loadedUrl(a).replaceAll("/$", ""));
        // Each of these five ids must resolve through getPlugin, so adding or renaming a plug-in
        // means updating this list.
        for (String id : new String[] {"GarravanAlarms", "GarravanAlarmsV2", "GarravanTimerOverlay",
                "GarravanLauncher", "GarravanWidgets"}) {
            assertNotNull(id, a.getBridge().getPlugin(id));
        }
        // One round trip through the androidBridge interface shows the bridge dispatches calls;
        // list with empty options is expected to answer with success true.
        String js = BridgeTestSupport.call(a, "GarravanAlarms", "list", "{}");
        assertTrue(js, js.contains("\"success\":true"));
    }

    /**
     * Builds an ACTION_SEND intent; text or subject may be null, which
     * shareUrlEncodingAndEmptyShares relies on.
     */
    private static Intent share(String type, String text, String subject) {
        return new Intent(Intent.ACTION_SEND).setType(type)
                .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject);
    }

    /** Delivers the intent to the running activity as Android does (onNewIntent) and returns the loaded URL. */
    private static String deliver(ActivityController<MainActivity> c, Intent intent) {
        // ActivityController.newIntent runs onNewIntent on the activity already created instead of
        // building a new one.
        c.newIntent(intent);
        // Loads are posted to the main looper, so four seconds of looper time are run before the
        // result is read.
        BridgeTestSupport.idle(4000);
        // getLastLoadedUrl keeps its previous value when the intent loads nothing, which is how
        // the tests below detect an ignored intent.
        return BridgeTestSupport.loadedUrl(c.get());
    }

    @Test
    public void sharedTextOpensShareRoute() {
        MainActivity a = BridgeTestSupport.startMain(share("text/plain", "a b", "x")).get();
        // The text becomes text and the subject becomes title; the space in "a b" is form-encoded
        // as a plus sign.
        assertEquals(APP + "/share?text=a+b&title=x", BridgeTestSupport.loadedUrl(a));
    }

    @Test
    public void deepLinksOpenTheirPathInTheApp() {
        ActivityController<MainActivity> c = BridgeTestSupport.startMain(
                new Intent(Intent.ACTION_VIEW, Uri.parse(APP + "/task/42?tab=notes")));
        assertEquals(APP + "/task/42?tab=notes", BridgeTestSupport.loadedUrl(c.get()));
        assertEquals(APP + "/auto-login#t=abc",
                deliver(c, new Intent(Intent.ACTION_VIEW, Uri.parse("garravan://auto-login#t=abc"))));
        assertEquals(APP + "/lists/7?x=1",
                deliver(c, new Intent(Intent.ACTION_VIEW, Uri.parse("garravan://lists/7?x=1"))));
    }

    @Test
    public void openPathExtraLoadsOnlyPathsOnTheAppOrigin() {
        ActivityController<MainActivity> c = BridgeTestSupport.startMain(new Intent().putExtra("open_path", "/calendar"));
        // A value starting with a slash is appended to the app origin.
        assertEquals(APP + "/calendar", BridgeTestSupport.loadedUrl(c.get()));
        // "evil.example/x" loads nothing, so the URL stays at /calendar from the launch before.
        assertEquals(APP + "/calendar", deliver(c, new Intent().putExtra("open_path", "evil.example/x")));
    }

    @Test
    public void homeIntentOpensLauncherUnlessAlreadyThere() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ActivityController<MainActivity> c = BridgeTestSupport.startMain(home);
        // A cold start from HOME opens the launcher route.
        assertEquals(APP + "/launcher", BridgeTestSupport.loadedUrl(c.get()));
        deliver(c, new Intent().putExtra("open_path", "/calendar"));
        // The web app routes to /launcher by itself; HOME then loads nothing.
        shadowOf(BridgeTestSupport.webView(c.get())).pushEntryToHistory(APP + "/launcher");
        // With the WebView's history at /launcher, the HOME intent loads nothing and the last
        // loaded URL is still the /calendar one.
        assertEquals(APP + "/calendar", deliver(c, new Intent(home)));
    }

    @Test
    public void v2AlarmIdOpensRingPageAsLongIntegerOrString() {
        // The id arrives as a long here, as an int in the next delivery and as a String in the one
        // after; each gives the same query form.
        ActivityController<MainActivity> c = BridgeTestSupport.startMain(new Intent().putExtra("v2_alarm_id", 5L));
        assertEquals(APP + "/budilica3?v2_alarm=5", BridgeTestSupport.loadedUrl(c.get()));
        assertEquals(APP + "/budilica3?v2_alarm=6", deliver(c, new Intent().putExtra("v2_alarm_id", 6)));
        assertEquals(APP + "/budilica3?v2_alarm=7", deliver(c, new Intent().putExtra("v2_alarm_id", "7")));
        // Alarm 91's page opens over alarm 913's: the whole id has to match to skip.
        deliver(c, new Intent().putExtra("v2_alarm_id", 913L));
        // Worked case: the current URL ends in v2_alarm=913, which begins with v2_alarm=91, yet
        // alarm 91 still loads.
        assertEquals(APP + "/budilica3?v2_alarm=91", deliver(c, new Intent().putExtra("v2_alarm_id", 91L)));
    }

    @Test
    public void startRetiresV1AlarmsOnceAndAsksForAlarmPermissions() {
        // A v1 timer record an hour ahead is stored and armed before any start, so the asserts
        // after startMain can see what the start removed.
        AlarmStore store = new AlarmStore(RuntimeEnvironment.getApplication());
        AlarmStore.AlarmRecord r = new AlarmStore.AlarmRecord();
        r.id = 11;
        r.kind = AlarmStore.KIND_TIMER;
        r.fireAtMillis = System.currentTimeMillis() + 3_600_000L;
        store.upsert(r);
        new AlarmScheduler(RuntimeEnvironment.getApplication()).arm(r);
        AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // One scheduled alarm here shows that the later zero comes from the start cancelling it,
        // not from it never being armed.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());

        BridgeTestSupport.startMain(null);
        // The first start empties the v1 store and cancels its alarm.
        assertTrue(store.all().isEmpty());
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        // The same start shows a permission dialog; only its title is checked.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        assertEquals("Dozvole za Budilicu", shadowOf(d).getTitle().toString());

        // Once retired, later starts keep the v1 store and re-arm it.
        store.upsert(r);
        // The record upserted after retirement is kept by this second start and armed again.
        BridgeTestSupport.startMain(null);
        assertEquals(1, store.all().size());
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void shareUrlEncodingAndEmptyShares() {
        ActivityController<MainActivity> c = BridgeTestSupport.startMain(null);
        // Form encoding of the shared text: the capital C with caron becomes its UTF-8 bytes
        // %C4%8C, space becomes +, & becomes %26, = becomes %3D, % becomes %25 and # becomes %23;
        // a null subject adds no title parameter.
        assertEquals(APP + "/share?text=%C4%8Caj+%26+kava%3D100%25+%23",
                deliver(c, share("text/plain", "\u010caj & kava=100% #", null)));
        // text/html is accepted too; null text still yields an empty text parameter, and the slash
        // in the subject is encoded as %2F.
        assertEquals(APP + "/share?text=&title=Q%2FA",
                deliver(c, share("text/html", null, "Q/A")));
        // A known URL is loaded first, so the next two deliveries can be shown to load nothing.
        String before = deliver(c, new Intent().putExtra("open_path", "/x"));
        // A share with empty text and subject is ignored, and so is a share whose type is
        // image/png.
        assertEquals(before, deliver(c, share("text/plain", "", "")));
        assertEquals(before, deliver(c, share("image/png", "a", "b")));
    }

    @Test
    public void deepLinkNormalising() {
        ActivityController<MainActivity> c = BridgeTestSupport.startMain(null);
        // An https link under /task/ on the app's host is loaded as it is.
        assertEquals(APP + "/task/9", deliver(c, new Intent(Intent.ACTION_VIEW, Uri.parse(APP + "/task/9"))));
        // The query stays encoded as it came.
        assertEquals(APP + "/task/9?q=a%20b%26c",
                deliver(c, new Intent(Intent.ACTION_VIEW, Uri.parse(APP + "/task/9?q=a%20b%26c"))));
        // Only /task/ links of the app's host are taken.
        assertEquals(APP + "/task/9?q=a%20b%26c",
                deliver(c, new Intent(Intent.ACTION_VIEW, Uri.parse(APP + "/projects/3"))));
        // auto-login without a fragment is an ordinary garravan:// link.
        assertEquals(APP + "/auto-login", deliver(c, new Intent(Intent.ACTION_VIEW, Uri.parse("garravan://auto-login"))));
    }
}
