package com.garravan.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

/**
 * Kanidm OIDC prijava -> magic-link sesija u garravan.
 *
 * Tok: AppAuth otvara autorizaciju prema Kanidm issueru
 * (redirect com.garravan.app:/oauth2redirect), dobivamo authorization
 * code i zamijenimo ga za id_token; zatim na zasebnom threadu
 * POST /api/v1/auth/oidc vraca token, POST /api/v1/auth/magic-link vraca
 * deep_link, koji otvaramo kao VIEW Intent unutar vlastitog paketa.
 */
class OidcLoginActivity : AppCompatActivity() {

    companion object {
        private val ISSUER get() = System.getProperty("garravan.oidc.issuer", "https://idm.example/oauth2/openid/YOUR_CLIENT_ID")
        private val CLIENT_ID get() = System.getProperty("garravan.oidc.client_id", "YOUR_CLIENT_ID")
        private const val REDIRECT = "com.garravan.app:/oauth2redirect"
        private const val KEY_NONCE = "nonce"
    }

    private var nonce: String? = null
    private lateinit var service: AuthorizationService

    /**
     * Registered as a property initializer because registerForActivityResult must run before the
     * Activity reaches STARTED; a recreated Activity also receives its pending result through it.
     */
    private val launcher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        val response = data?.let { AuthorizationResponse.fromIntent(it) }
        val exception = data?.let { AuthorizationException.fromIntent(it) }
        if (response == null) {
            fail(exception?.errorDescription ?: exception?.error ?: "Prijava otkazana.")
            return@registerForActivityResult
        }
        service.performTokenRequest(response.createTokenExchangeRequest()) { tr, ex ->
            val idToken = tr?.idToken
            if (idToken == null) {
                fail(ex?.errorDescription ?: "Kanidm nije vratio id_token.")
                return@performTokenRequest
            }
            // The HTTP calls in finishLogin block, so they run off the main thread.
            Thread { finishLogin(idToken) }.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        nonce = savedInstanceState?.getString(KEY_NONCE)
        service = AuthorizationService(this)
        // A fresh launch, or a recreation before authorization was launched, starts it; after
        // that the result arrives through launcher and nonce comes back from the bundle.
        if (savedInstanceState == null || nonce == null) start()
    }

    // Sacuvaj nonce ako se Activity rekreira prije povratka s Kanidma.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_NONCE, nonce)
    }

    override fun onDestroy() {
        service.dispose()
        super.onDestroy()
    }

    private fun start() {
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(ISSUER)) { cfg, ex ->
            // A screen recreated meanwhile has started its own authorization.
            if (isDestroyed) return@fetchFromIssuer
            if (cfg == null) {
                fail(ex?.errorDescription ?: "Kanidm nije dostupan.")
                return@fetchFromIssuer
            }
            val generated = randomNonce()
            nonce = generated
            val request = AuthorizationRequest.Builder(
                cfg,
                CLIENT_ID,
                ResponseTypeValues.CODE,
                Uri.parse(REDIRECT),
            )
                .setScope("openid email")
                .setNonce(generated)
                .build()
            launcher.launch(service.getAuthorizationRequestIntent(request))
        }
    }

    /** id_token -> token -> magic-link -> deep_link. */
    private fun finishLogin(idToken: String) {
        try {
            val body = JSONObject()
                .put("id_token", idToken)
                .put("nonce", nonce)
            val oidc = post("/api/v1/auth/oidc", body, bearer = null)
            val magic = oidc.getString("token")
            // The token from the OIDC step authenticates the magic-link request as a bearer token.
            val link = post("/api/v1/auth/magic-link", JSONObject(), bearer = magic)
            val deepLink = link.getString("deep_link")
            runOnUiThread {
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                        .setPackage(packageName)
                )
                finish()
            }
        } catch (e: Exception) {
            fail("Prijava nije uspjela (${e.message ?: "greska"}).")
        }
    }

    private fun post(path: String, body: JSONObject, bearer: String?): JSONObject {
        val conn = (URL(BuildConfig.GARRAVAN_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        // errorStream may be null, which gives an empty text; the body is read before the status
        // check.
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        // Any non-2xx status ends up as "HTTP <code>" in the message shown by finishLogin's catch.
        if (code !in 200..299) throw IllegalStateException("HTTP $code")
        return JSONObject(text)
    }

    /**
     * This is callable from any thread because it hops to the UI thread before showing the Toast
     * and finishing.
     */
    private fun fail(msg: String) = runOnUiThread {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        finish()
    }

    private fun randomNonce(): String {
        val b = ByteArray(24)
        SecureRandom().nextBytes(b)
        // 24 bytes encode to exactly 32 Base64 characters, so no padding is ever needed, and
        // URL_SAFE avoids '+' and '/'.
        return Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
}
