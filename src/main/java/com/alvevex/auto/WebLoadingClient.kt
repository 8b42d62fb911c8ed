/*
 * Clears the shared loading flag each time the WebView reports a finished page. Nothing here ever
 * sets the flag back to true.
 */
package com.alvevex.auto

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class WebLoadingClient(
    private val loading: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        // Page done: hide the loading indicator.
        loading.value = false
    }
}
