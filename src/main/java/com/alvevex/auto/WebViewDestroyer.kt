/*
 * Destroys the given WebView, which must not be used after this call.
 */
package com.alvevex.auto

import android.webkit.WebView

internal object WebViewDestroyer : (WebView) -> Unit {
    override fun invoke(webView: WebView) {
        webView.destroy()
    }
}
