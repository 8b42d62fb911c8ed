package com.garravan.app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.garravan.app.BridgeTestSupport;
import com.garravan.app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTestSupport.ShadowServiceWorkerController.class)
public class GarravanLauncherPluginTest {

    private MainActivity a;

    @Before
    public void start() {
        a = BridgeTestSupport.startMain(null).get();
    }

    private String call(String method, String options) {
        return BridgeTestSupport.call(a, "GarravanLauncher", method, options);
    }

    /** Installs an app with one activity that answers the filter. */
    private ComponentName install(String pkg, String label, IntentFilter filter) {
        ShadowPackageManager spm = shadowOf(a.getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        spm.addIntentFilterForActivity(cn, filter);
        return cn;
    }

    private static IntentFilter filter(String action, String... categories) {
        IntentFilter f = new IntentFilter(action);
        for (String c : categories) f.addCategory(c);
        return f;
    }

    @Test
    public void getAppsListsLaunchableAppsWithoutThisApp() {
        install("com.example.notes", "Notes", filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
        String js = call("getApps", "{}");
        assertTrue(js, js.contains("\"label\":\"Notes\",\"packageName\":\"com.example.notes\",\"icon\":\"data:image"));
        assertFalse(js.contains("\"packageName\":\"com.garravan.app\""));
        js = call("getApps", "{\"icons\":false}");
        assertTrue(js, js.contains("\"packageName\":\"com.example.notes\"}"));
        assertFalse(js, js.contains("\"icon\""));
    }

    @Test
    public void launchAppStartsTheAppOrRejects() {
        install("com.example.notes", "Notes", filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
        assertTrue(call("launchApp", "{\"packageName\":\"com.example.notes\"}").contains("\"success\":true"));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("com.example.notes", started.getComponent().getPackageName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(call("launchApp", "{\"packageName\":\"com.example.missing\"}").contains("\"message\":\"cannot_launch\""));
    }

    @Test
    public void isDefaultLauncherTellsWhetherThisAppIsHome() {
        String js = call("isDefaultLauncher", "{}");
        assertTrue(js, js.contains("\"isDefault\":true"));
        // Another home app resolved first: this app is not the default.
        install("com.example.home", "Home", filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT));
        assertTrue(call("isDefaultLauncher", "{}").contains("\"isDefault\":false"));
    }

    @Test
    public void openInGmailTriesGmailThenAnyHandler() {
        shadowOf(a.getApplication()).checkActivities(true);
        IntentFilter view = filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        install("com.example.browser", "Browser", view);
        String url = "{\"url\":\"https://mail.google.com/mail/u/0/#inbox/1\"}";
        assertTrue(call("openInGmail", url).contains("\"opened\":\"browser\""));
        assertEquals(null, shadowOf(a).getNextStartedActivity().getPackage());
        install("com.google.android.gm", "Gmail", view);
        assertTrue(call("openInGmail", url).contains("\"opened\":\"gmail\""));
        assertEquals("com.google.android.gm", shadowOf(a).getNextStartedActivity().getPackage());
        assertTrue(call("openInGmail", "{}").contains("\"message\":\"no_url\""));
    }

    @Test
    public void openHomeSettingsAsksForHomeRoleElseOpensHomeSettings() {
        assertTrue(call("openHomeSettings", "{}").contains("\"success\":true"));
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
        assertTrue(call("openHomeSettings", "{}").contains("\"success\":true"));
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.app.role.action.REQUEST_ROLE", asked.intent.getAction());
        assertEquals(54208, asked.requestCode);
    }
}
