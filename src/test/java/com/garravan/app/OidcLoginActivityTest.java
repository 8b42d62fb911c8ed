package com.garravan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.GarravanServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * OidcLoginActivity against stubs/OidcIssuer.java (started as its own JDK process; its
 * certificate is trusted here) and stubs/GarravanServer.java for /api/v1/auth; the test plays the browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTestSupport.ShadowServiceWorkerController.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which fails to start with Conscrypt installed
public class OidcLoginActivityTest {
    /**
     * The issuer process and its base URL live for the whole class and are shared by every test.
     */
    private static Process issuerProcess;
    private static String issuerBase;
    private static GarravanServer api;
    /**
     * The JDK's default socket factory from before the test trust was installed; stopStandIns
     * restores it.
     */
    private static SSLSocketFactory jdkSockets;
    /**
     * The intent the sign-in started for a result, kept by openAuthorization so returnResult can
     * answer that same request.
     */
    private Intent authStart;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Runs the issuer's source file with the java launcher of the running JDK, passing it the
        // argument 0; its stderr goes to the test's stderr.
        issuerProcess = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/OidcIssuer.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The issuer's first stdout line is split on spaces into the base URL and the path of its
        // PKCS12 keystore; readLine blocks until that line is printed, and a closed stream returns
        // null, which fails here.
        String[] line = new BufferedReader(new InputStreamReader(issuerProcess.getInputStream())).readLine().split(" ");
        issuerBase = line[0];
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(line[1])) { ks.load(in, "changeit".toCharArray()); }
        // The trust managers are built from that keystore alone, so the resulting context trusts
        // only its certificates.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        // The previous default is saved first so teardown can put it back; after the next line,
        // each HttpsURLConnection created without its own factory uses the issuer-trusting one.
        jdkSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // The app's server stand-in, where the build's garravan.url setting points BuildConfig.GARRAVAN_URL.
        api = GarravanServer.start(Path.of("stubs/server-data.json"), URI.create(BuildConfig.GARRAVAN_URL).getPort());
    }

    @AfterClass
    public static void stopStandIns() {
        // Teardown undoes startStandIns and clears the two properties that pointAtStandIns sets.
        api.stop();
        issuerProcess.destroy();
        HttpsURLConnection.setDefaultSSLSocketFactory(jdkSockets);
        System.clearProperty("garravan.oidc.issuer");
        System.clearProperty("garravan.oidc.client_id");
    }

    @Before
    public void pointAtStandIns() throws Exception {
        // These are set before each test because unreachableIssuerEndsInErrorToast overwrites the
        // issuer.
        System.setProperty("garravan.oidc.issuer", issuerBase + "/oauth2/openid/garravan-app");
        System.setProperty("garravan.oidc.client_id", "garravan-app");
        // A browser for AppAuth to open the authorization page in.
        PackageInfo browser = new PackageInfo();
        // A package with a placeholder signature and one activity that matches BROWSABLE VIEW
        // intents for http and https, so AppAuth finds a browser to start.
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[] {new Signature("00")};
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(browser);
        ComponentName main = new ComponentName(browser.packageName, "org.example.browser.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(main, view);
    }

    @Test
    public void signInEndsWithMainActivityOnAutoLogin() throws Exception {
        // setup runs the sign-in through create, start and resume, which begins discovery against
        // the issuer.
        ActivityController<OidcLoginActivity> login = Robolectric.buildActivity(OidcLoginActivity.class).setup();
        ActivityController<AuthorizationManagementActivity> appAuth = openAuthorization(login);
        // The browser: the stand-in's authorization page answers with the redirect carrying the code.
        Uri authPage = shadowOf(appAuth.get()).getNextStartedActivity().getData();
        // The test fetches the page itself in place of the browser.
        HttpURLConnection page = (HttpURLConnection) new URL(authPage.toString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // The Location becomes a BROWSABLE VIEW intent, as a browser would hand a redirect to an
        // app.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The package manager resolves which activity takes the redirect, and that class is
        // created with it; the next activity it starts is the intent for AppAuth's activity.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> receiver = (Class<? extends Activity>) Class.forName(
                pm.resolveActivity(redirect, 0).activityInfo.name);
        Activity r = Robolectric.buildActivity(receiver, redirect).create().get();
        // Pausing, delivering that intent and resuming reproduces AppAuth's activity coming back
        // to the front with the redirect.
        appAuth.pause().newIntent(shadowOf(r).getNextStartedActivity()).resume();
        returnResult(login, appAuth);

        ShadowActivity shadow = shadowOf(login.get());
        // Waits, idling the looper, until the sign-in starts an activity whose URI has the
        // garravan scheme.
        await(() -> shadow.peekNextStartedActivity() != null && "garravan".equals(shadow.peekNextStartedActivity().getScheme()));
        Intent deepLink = shadow.getNextStartedActivity();
        // The manifest must route that deep link to MainActivity.
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(deepLink, 0).activityInfo.name);
        // Only the prefix is checked, because the fragment's contents come from the sign-in.
        MainActivity a = BridgeTestSupport.startMain(deepLink).get();
        assertTrue(BridgeTestSupport.loadedUrl(a), BridgeTestSupport.loadedUrl(a)
                .startsWith("https://app.sample.example/auto-login#"));
    }

    @Test
    public void cancelledAuthorisationEndsInErrorToast() throws Exception {
        ActivityController<OidcLoginActivity> login = Robolectric.buildActivity(OidcLoginActivity.class).setup();
        ActivityController<AuthorizationManagementActivity> appAuth = openAuthorization(login);
        appAuth.pause().resume(); // back from the browser without a redirect
        returnResult(login, appAuth);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the error text of the cancelled flow, and the sign-in finishes.
        assertEquals("User cancelled flow", ShadowToast.getTextOfLatestToast());
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void unreachableIssuerEndsInErrorToast() throws Exception {
        // Binding port 0 gets a free port, and closing the socket before use leaves nothing
        // listening there, so discovery cannot connect.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("garravan.oidc.issuer", "https://127.0.0.1:" + s.getLocalPort() + "/oauth2/openid/x");
        }
        // No further steps are needed: discovery fails after setup, and the sign-in shows a toast
        // and finishes.
        OidcLoginActivity login = Robolectric.buildActivity(OidcLoginActivity.class).setup().get();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    /** Waits for discovery, then starts AppAuth's activity with the intent the sign-in launched. */
    private ActivityController<AuthorizationManagementActivity> openAuthorization(
            ActivityController<OidcLoginActivity> login) throws Exception {
        // The sign-in starts AppAuth only after discovery has answered, so this waits for a
        // startActivityForResult.
        await(() -> shadowOf(login.get()).peekNextStartedActivityForResult() != null);
        authStart = shadowOf(login.get()).getNextStartedActivityForResult().intent;
        // AppAuth's activity is built from that same intent, as Android would start it.
        return Robolectric.buildActivity(AuthorizationManagementActivity.class, authStart).setup();
    }

    /** AppAuth's activity has finished: its result goes back to the sign-in. */
    private void returnResult(ActivityController<OidcLoginActivity> login,
            ActivityController<AuthorizationManagementActivity> appAuth) {
        ShadowActivity s = shadowOf(appAuth.get());
        // Checking that AppAuth is finishing makes sure its result is final before it is
        // delivered.
        assertTrue(appAuth.get().isFinishing());
        // receiveResult calls the sign-in's onActivityResult with the result code and data that
        // AppAuth set.
        shadowOf(login.get()).receiveResult(authStart, s.getResultCode(), s.getResultIntent());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, each running whatever is due on the main
        // looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // On a timeout the latest toast text goes into the failure message, since the sign-in
        // reports its errors as toasts.
        assertTrue("timed out; toast: " + ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
    }
}
