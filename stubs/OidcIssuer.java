/*
 * Stand-in for the OIDC sign-in service OidcLoginActivity signs in with (not the real one): JDK only,
 * https on 127.0.0.1 with a self-signed certificate it makes at start with the JDK's keytool
 * (PKCS12, password "changeit"; the run trusts it), in memory.
 *   java stubs/OidcIssuer.java [port] [email]    prints "<base URL> <keystore path>"
 * The issuer is <base>/oauth2/openid/<client_id>, for any client_id:
 *   GET  <issuer>/.well-known/openid-configuration   the discovery document
 *   GET  <issuer>/authorize?redirect_uri&state&nonce  the user (email, default ana@example.org) consents:
 *                                                    302 to redirect_uri?code&state
 *   POST <issuer>/token  code, redirect_uri, client_id  -> {access_token, token_type, expires_in, id_token};
 *        the id_token (unsigned) carries iss, aud = client_id, the email and the authorize request's nonce
 * Codes are single-use. The document names a jwks_uri, as the format requires; it is not served (no signatures).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class OidcIssuer {
    private static final char[] PASS = "changeit".toCharArray();
    private final Map<String, String[]> codes = new HashMap<>(); // code -> client_id, redirect_uri, nonce
    private final String email;
    private final String base;

    private OidcIssuer(int port, String email, Path keystore) throws Exception {
        this.email = email;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) { ks.load(in, PASS); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::handle);
        http.start();
        base = "https://127.0.0.1:" + http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        Path keystore = Files.createTempDirectory("oidc-stub").resolve("issuer.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "issuer", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", new String(PASS)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        OidcIssuer s = new OidcIssuer(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                args.length > 1 ? args[1] : "ana@example.org", keystore);
        System.out.println(s.base + " " + keystore);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("(/oauth2/openid/([^/]+))/(.*)").matcher(ex.getRequestURI().getPath());
        String route = m.matches() ? ex.getRequestMethod() + " " + m.group(3) : "";
        String issuer = m.matches() ? base + m.group(1) : null;
        Map<String, String> q = form(route.startsWith("POST") ? new String(ex.getRequestBody().readAllBytes(), UTF_8)
                : ex.getRequestURI().getRawQuery());
        int code = 200;
        String out;
        if (route.equals("GET .well-known/openid-configuration")) {
            out = "{\"issuer\":\"" + issuer + "\",\"authorization_endpoint\":\"" + issuer + "/authorize\","
                    + "\"token_endpoint\":\"" + issuer + "/token\",\"jwks_uri\":\"" + issuer + "/jwks\","
                    + "\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"],"
                    + "\"id_token_signing_alg_values_supported\":[\"none\"],\"scopes_supported\":[\"openid\",\"email\"]}";
        } else if (route.equals("GET authorize") && q.containsKey("redirect_uri")) {
            // Each authorize request gets a code at once, with no sign-in or consent page and no
            // check of response_type, scope or client_id registration. An OpenID Connect provider
            // authenticates the user before it redirects back with a code.
            String c = UUID.randomUUID().toString();
            codes.put(c, new String[] {m.group(2), q.get("redirect_uri"), q.get("nonce")});
            ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + c + "&state=" + q.get("state"));
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        } else if (route.equals("POST token")) {
            // The token request ignores grant_type and asks for no client credentials. An OpenID
            // Connect provider requires grant_type=authorization_code and authenticates
            // confidential clients. The code is removed before the checks run, so a request that
            // fails still uses it up.
            String[] grant = codes.remove(String.valueOf(q.get("code")));
            if (grant == null || !grant[0].equals(m.group(2)) || !grant[0].equals(q.get("client_id"))
                    || !grant[1].equals(q.get("redirect_uri"))) {
                code = 400;
                out = "{\"error\":\"invalid_grant\"}";
            } else {
                long now = System.currentTimeMillis() / 1000;
                String claims = "{\"iss\":\"" + issuer + "\",\"sub\":\"" + email + "\",\"aud\":\"" + grant[0]
                        + "\",\"email\":\"" + email + "\",\"iat\":" + now + ",\"exp\":" + (now + 300)
                        + (grant[2] == null ? "" : ",\"nonce\":\"" + grant[2] + "\"") + "}";
                out = "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":300,"
                        + "\"id_token\":\"" + b64("{\"alg\":\"none\"}") + "." + b64(claims) + ".\"}";
            }
        } else {
            code = 404;
            out = "{\"error\":\"not_found\"}";
        }
        byte[] b = out.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(UTF_8));
    }

    private static Map<String, String> form(String s) {
        Map<String, String> out = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) out.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return out;
    }
}
