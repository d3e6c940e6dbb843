/*
 * Robolectric tests drive the activity's web client with hand-built GET requests, checking the
 * first load, interception of shell-host requests and routing of links.
 */
package org.serveaurora.webshell

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.net.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val webView = shadowOf(activity).contentView as WebView
    val client = shadowOf(webView).webViewClient
    val shell = "https://${activity.shellHost}"

    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    @Test fun start() {
        assertEquals("$shell/", shadowOf(webView).lastLoadedUrl)
        val page = client.shouldInterceptRequest(webView, request("$shell/"))!!
        assertEquals("text/html", page.mimeType)
    }

    @Test fun serve() {
        // Port 0 lets the system pick a free port; the handler answers 404 as plain text echoing
        // the request URI.
        val site = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        site.createContext("/") {
            it.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            it.sendResponseHeaders(404, 0)
            it.responseBody.use { out -> out.write("${it.requestURI}".toByteArray()) }
        }
        site.start()
        // Sends every https URL to the local server, keeping only path and query; the JVM accepts
        // this factory once per process.
        URL.setURLStreamHandlerFactory {
            if (it != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = URL("http://localhost:${site.address.port}${u.file}").openConnection()
            }
        }
        val page = client.shouldInterceptRequest(webView, request("$shell/a?q=1"))!!
        assertEquals(404, page.statusCode)
        // The header carried a charset, so only the bare type is expected.
        assertEquals("text/plain", page.mimeType)
        assertEquals("/a?q=1", page.data.reader().readText())
        site.stop(0)
    }

    @Test fun route() {
        // A shell-site link is expected to reload on the shell host with path, query and fragment
        // kept.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.shell-site.example/index.html?q=1#f")))
        assertEquals("$shell/index.html?q=1#f", shadowOf(webView).lastLoadedUrl)
        // Any other host goes to an outside activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://x.example/")))
        assertEquals("https://x.example/", shadowOf(activity).nextStartedActivity.dataString)
    }
}
