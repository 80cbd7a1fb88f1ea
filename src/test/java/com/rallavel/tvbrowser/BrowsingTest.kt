/*
 * Drives the activity through Screen to check the address bar, ad blocking with the seed list and
 * with a served list, the progress bar and toast, and full-screen video with Back. Each test
 * builds a fresh Screen, so the activity starts from onCreate with its home-page load and
 * block-list job; tests that depend on the list call awaitBlockList first. Requests and client
 * callbacks are made by hand against the shadow WebView, so no page really loads.
 */
package com.rallavel.tvbrowser

import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {

    @Test fun addressBarLoadsAddressesAndSearches() {
        val s = Screen()
        s.ui.urlBar.requestFocus()
        s.ui.urlBar.setText("example.com")
        // The bar has focus, so dispatchKeyEvent passes Enter on and the editor listener loads the
        // normalised address.
        s.press(KeyEvent.KEYCODE_ENTER)
        assertEquals("https://example.com", s.web.lastLoadedUrl)
        // After loading, go hands focus back to the WebView.
        assertTrue(s.ui.web.isFocused)
        assertEquals("https://duckduckgo.com/?q=cats+dogs", s.go("cats dogs"))
        // Input of nothing but spaces loads a blank page rather than a search.
        assertEquals("about:blank", s.go("  "))
    }

    @Test fun seedListBlocksAdsCountsThemAndKeepsThroughAFailedRefresh() {
        val s = Screen()
        // With no list server reachable, the job ends after the failed refresh and no cache file
        // is written.
        s.awaitBlockList() // the refresh reached no list server
        assertFalse(File(s.activity.filesDir, "blocklist.cache").exists())
        val client = s.web.webViewClient
        client.onPageStarted(s.ui.web, "https://news.example.org/", null)
        assertEquals("https://news.example.org/", s.ui.urlBar.text.toString())
        val blocked = client.shouldInterceptRequest(s.ui.web, s.request("https://cdn.taboola.com/loader.js"))!!
        // A blocked request gets a body with no bytes, so the first read is already the end of the
        // stream.
        assertEquals(-1, blocked.data.read())
        assertNotNull(client.shouldInterceptRequest(s.ui.web, s.request("https://hotjar.com/c.js")))
        assertNull(client.shouldInterceptRequest(s.ui.web, s.request("https://news.example.org/app.js")))
        // Two requests are blocked and the first-party script is let through, so the badge counts
        // 2.
        assertEquals("2", s.ui.shieldBadge.text.toString())
        client.onPageFinished(s.ui.web, "https://news.example.org/")
        // onPageFinished adds the page's 2 to the stored total.
        assertEquals(2L, s.prefs.totalBlocked)

        // The bar is left alone while the user types in it.
        s.ui.urlBar.requestFocus()
        s.ui.urlBar.setText("half typ")
        client.onPageStarted(s.ui.web, "https://other.example.org/", null)
        assertEquals("half typ", s.ui.urlBar.text.toString())
        // The page counter still resets, so the badge drops to 0 even though the bar keeps the
        // typed text.
        assertEquals("0", s.ui.shieldBadge.text.toString())
    }

    @Test fun refreshTakesTheServedListAndCachesIt() {
        val list = (1..800).joinToString("\n") { "0.0.0.0 tracker$it.example.net" }
        // The server's key pair is loaded from the keystore the JVM is told to trust, so the
        // engine's HTTPS client accepts the server's certificate.
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        }
        MockWebServer().use { server ->
            server.useHttps(tls.socketFactory, false)
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody(list)
            }
            // The server is bound to the loopback address on the HTTPS port before the screen
            // starts, so it is already listening when the activity's refresh runs.
            server.start(InetAddress.getByName("127.0.0.1"), 443)
            val s = Screen()
            s.awaitBlockList()
            assertEquals(2, server.requestCount)
            // Every served line becomes a rule: 800 lines give 800 rules.
            assertEquals(800, s.activity.adBlock.ruleCount)
            // A second engine on the same files gets the 800 rules from the cache written by the
            // first, without a refresh of its own.
            val next = AdBlockEngine(s.activity)
            runBlocking { next.initialise() }
            assertEquals(800, next.ruleCount)
        }
    }

    @Test fun progressAndToastShowAndHide() {
        val s = Screen()
        s.web.webChromeClient.onProgressChanged(s.ui.web, 40)
        assertEquals(View.VISIBLE, s.ui.progress.visibility)
        assertEquals(40, s.ui.progress.progress)
        s.web.webChromeClient.onProgressChanged(s.ui.web, 100)
        assertEquals(View.GONE, s.ui.progress.visibility)

        s.choose(s.ui.mClear)
        assertEquals(View.VISIBLE, s.ui.toast.visibility)
        assertEquals("Browsing data cleared", s.ui.toast.text.toString())
        // 2100 ms passes the toast's 2000 ms hide delay.
        s.idle(2100)
        assertEquals(View.GONE, s.ui.toast.visibility)
    }

    @Test fun fullScreenAndBack() {
        val s = Screen()
        val chrome = s.web.webChromeClient
        val video = View(s.activity)
        var hidden = 0
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        assertSame(video, s.ui.fullscreenHost.getChildAt(0))
        assertEquals(View.VISIBLE, s.ui.fullscreenHost.visibility)
        assertEquals(View.GONE, s.ui.toolbar.visibility)
        // Back first leaves full screen: the callback runs once and the toolbar returns.
        s.press(KeyEvent.KEYCODE_BACK)
        assertEquals(1, hidden)
        assertEquals(0, s.ui.fullscreenHost.childCount)
        assertEquals(View.GONE, s.ui.fullscreenHost.visibility)
        assertEquals(View.VISIBLE, s.ui.toolbar.visibility)
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        // The WebView's own hide path takes the same route and runs the callback once more.
        chrome.onHideCustomView()
        assertEquals(2, hidden)

        s.web.setCanGoBack(true)
        s.press(KeyEvent.KEYCODE_BACK)
        assertEquals(1, s.web.goBackInvocations)
        // With history, Back goes back and the activity stays; without it, Back finishes the
        // activity.
        assertFalse(s.activity.isFinishing)
        s.web.setCanGoBack(false)
        s.press(KeyEvent.KEYCODE_BACK)
        assertTrue(s.activity.isFinishing)
    }
}
