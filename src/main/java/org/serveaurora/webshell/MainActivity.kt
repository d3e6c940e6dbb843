/*
 * Shows a full-screen WebView with JavaScript on, opened at https on shellHost, and maps request
 * paths to classpath resources with guessed MIME types.
 */
package org.serveaurora.webshell

import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceResponse
import android.webkit.WebView
import app.webclient.ShellWebViewClient
import java.net.URLConnection

/** The app's start: a WebView whose client serves [shellHost]. */
class MainActivity : Activity() {
    val shellHost = "shell.local"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = ShellWebViewClient(this@MainActivity)
            loadUrl("https://$shellHost/")
        })
    }

    fun localResponse(path: String): WebResourceResponse? {
        // Directory paths get an index page: "/" becomes "/index.html", "/docs/" becomes
        // "/docs/index.html".
        val file = if (path.endsWith("/")) path + "index.html" else path
        // Looks the file up on the classpath under /shell; a missing resource yields null, and
        // unknown extensions are served as text/html.
        return javaClass.getResourceAsStream("/shell$file")?.let { WebResourceResponse(mimeTypeFor(file), "utf-8", it) }
    }

    fun mimeTypeFor(path: String) = URLConnection.guessContentTypeFromName(path) ?: "text/html"
}
