package app.webclient

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection
import java.net.URL
import org.serveaurora.webshell.MainActivity

/** Serves the local shell host and routes other links out. */
class ShellWebViewClient(@JvmField val activity: MainActivity) : WebViewClient() {

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val url = request.url
        if (url.host != activity.shellHost) return null // site content passes through

        val path = url.path ?: "/"
        activity.localResponse(path)?.let { return it } // bundled page
        // Other GET requests on the shell host are proxied to the website.
        if (request.method == "GET") try {
            val encodedPath = url.encodedPath ?: "/"
            val query = url.encodedQuery?.let { "?$it" } ?: ""
            val conn = URL("https://shell-site.example$encodedPath$query").openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 15000
            val type = conn.contentType ?: activity.mimeTypeFor(url.path ?: "")
            // Turns "text/html; charset=utf-8" into "text/html".
            val mime = type.substringBefore(';').trim()
            // Reading inputStream throws for status 400 and up, so errorStream is used and the
            // page still gets the site's error body and status.
            val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
            return WebResourceResponse(
                mime, type.substringAfter("charset=", "utf-8"), conn.responseCode, conn.responseMessage ?: "OK",
                mapOf("Access-Control-Allow-Origin" to "*"), stream
            )
        } catch (e: Exception) {
        }
        // Non-GET requests and failed fetches load normally.
        return null
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        if (url.host == activity.shellHost) return false
        // Links to the website that have a local page stay in the shell.
        val webHost = Uri.parse("https://shell-site.example").host
        if ((url.host == webHost || url.host == "www.$webHost") &&
            activity.localResponse(url.path ?: "/") != null
        ) {
            view.loadUrl(url.buildUpon().scheme("https").authority(activity.shellHost).build().toString())
            return true
        }
        // Other links open in an external app.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, url))
        } catch (e: Exception) {
        }
        // Returns true even when no app handles the link, so the WebView never loads off-site
        // pages itself.
        return true
    }
}
