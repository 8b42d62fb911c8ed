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

import com.sun.net.httpserver.HttpServer;

import net.openid.appauth.AuthorizationManagementActivity;

import org.json.JSONException;
import org.json.JSONObject;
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

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Job 15: OidcLoginActivity against stubs/OidcIssuer.java (started as its own JDK process; its
 * certificate is trusted here) and /api/v1/auth served by this test; the test plays the browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTestSupport.ShadowServiceWorkerController.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which fails to start with Conscrypt installed
public class OidcLoginActivityTest {
    private static Process issuerProcess;
    private static String issuerBase;
    private static HttpServer api;
    private static String apiUrl; // garravan.url as the build set it (null: unset)
    private static SSLSocketFactory jdkSockets;
    private Intent authStart;

    @BeforeClass
    public static void startStandIns() throws Exception {
        issuerProcess = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/OidcIssuer.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String[] line = new BufferedReader(new InputStreamReader(issuerProcess.getInputStream())).readLine().split(" ");
        issuerBase = line[0];
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(line[1])) { ks.load(in, "changeit".toCharArray()); }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        jdkSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // The app server's /api/v1/auth, where the garravan.url setting points (if unset, on a free port it then
        // names): the id_token must carry the posted nonce; the token it gives opens the magic link.
        String session = UUID.randomUUID().toString();
        apiUrl = System.getProperty("garravan.url");
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", apiUrl == null ? 0 : URI.create(apiUrl).getPort()), 0);
        api.createContext("/api/v1/auth/", ex -> {
            String out = null;
            try {
                JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (ex.getRequestURI().getPath().endsWith("/oidc")) {
                    JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(
                            in.getString("id_token").split("\\.")[1]), StandardCharsets.UTF_8));
                    if (claims.getString("nonce").equals(in.getString("nonce"))) out = "{\"token\":\"" + session + "\"}";
                } else if (("Bearer " + session).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    out = "{\"deep_link\":\"garravan://auto-login#token=" + UUID.randomUUID() + "\"}";
                }
            } catch (JSONException e) {
                // answered 401 below
            }
            byte[] b = (out == null ? "{}" : out).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(out == null ? 401 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        api.start();
        if (apiUrl == null) System.setProperty("garravan.url", "http://127.0.0.1:" + api.getAddress().getPort());
    }

    @AfterClass
    public static void stopStandIns() {
        api.stop(0);
        issuerProcess.destroy();
        HttpsURLConnection.setDefaultSSLSocketFactory(jdkSockets);
        if (apiUrl == null) System.clearProperty("garravan.url");
        System.clearProperty("garravan.oidc.issuer");
        System.clearProperty("garravan.oidc.client_id");
    }

    @Before
    public void pointAtStandIns() throws Exception {
        System.setProperty("garravan.oidc.issuer", issuerBase + "/oauth2/openid/garravan-app");
        System.setProperty("garravan.oidc.client_id", "garravan-app");
        // A browser for AppAuth to open the authorization page in.
        PackageInfo browser = new PackageInfo();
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
        ActivityController<OidcLoginActivity> login = Robolectric.buildActivity(OidcLoginActivity.class).setup();
        ActivityController<AuthorizationManagementActivity> appAuth = openAuthorization(login);
        // The browser: the stand-in's authorization page answers with the redirect carrying the code.
        Uri authPage = shadowOf(appAuth.get()).getNextStartedActivity().getData();
        HttpURLConnection page = (HttpURLConnection) new URL(authPage.toString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> receiver = (Class<? extends Activity>) Class.forName(
                pm.resolveActivity(redirect, 0).activityInfo.name);
        Activity r = Robolectric.buildActivity(receiver, redirect).create().get();
        appAuth.pause().newIntent(shadowOf(r).getNextStartedActivity()).resume();
        returnResult(login, appAuth);

        ShadowActivity shadow = shadowOf(login.get());
        await(() -> shadow.peekNextStartedActivity() != null && "garravan".equals(shadow.peekNextStartedActivity().getScheme()));
        Intent deepLink = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(deepLink, 0).activityInfo.name);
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
        assertEquals("User cancelled flow", ShadowToast.getTextOfLatestToast());
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void unreachableIssuerEndsInErrorToast() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("garravan.oidc.issuer", "https://127.0.0.1:" + s.getLocalPort() + "/oauth2/openid/x");
        }
        OidcLoginActivity login = Robolectric.buildActivity(OidcLoginActivity.class).setup().get();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    /** Waits for discovery, then starts AppAuth's activity with the intent the sign-in launched. */
    private ActivityController<AuthorizationManagementActivity> openAuthorization(
            ActivityController<OidcLoginActivity> login) throws Exception {
        await(() -> shadowOf(login.get()).peekNextStartedActivityForResult() != null);
        authStart = shadowOf(login.get()).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AuthorizationManagementActivity.class, authStart).setup();
    }

    /** AppAuth's activity has finished: its result goes back to the sign-in. */
    private void returnResult(ActivityController<OidcLoginActivity> login,
            ActivityController<AuthorizationManagementActivity> appAuth) {
        ShadowActivity s = shadowOf(appAuth.get());
        assertTrue(appAuth.get().isFinishing());
        shadowOf(login.get()).receiveResult(authStart, s.getResultCode(), s.getResultIntent());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out; toast: " + ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
    }
}
