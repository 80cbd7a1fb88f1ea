/*
 * Checks what a fresh launch sets up: the launcher and leanback entries, the first page, and the
 * WebView settings, cookies and ad blocking taken from stored preferences. The second test writes
 * preferences before building the Screen, because onCreate reads them only once.
 */
package com.rallavel.tvbrowser

import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test fun launcherOpensTheScreenOnTheHomePage() {
        val s = Screen() // binding the screen finds every view of ActivityMainBinding
        val pm = s.app.packageManager
        assertEquals(MainActivity::class.java.name, pm.getLaunchIntentForPackage(s.app.packageName)!!.component!!.className)
        // The TV launcher's leanback intent opens the same activity.
        assertEquals(MainActivity::class.java.name, pm.getLeanbackLaunchIntentForPackage(s.app.packageName)!!.component!!.className)
        assertEquals("file:///android_asset/home.html", s.web.lastLoadedUrl)
        assertEquals("com.rallavel.tvbrowser:layout/activity_main", s.activity.resources.getResourceName(R.layout.activity_main))
        // With nothing stored, desktop mode is on, JavaScript and DOM storage are enabled, and
        // cookies are accepted.
        assertEquals(Prefs.UA_DESKTOP, s.ui.web.settings.userAgentString)
        assertTrue(s.ui.web.settings.javaScriptEnabled && s.ui.web.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test fun preferencesAreReadAtStart() {
        // Written before Screen() so that onCreate reads them.
        Prefs(RuntimeEnvironment.getApplication()).apply { adBlockEnabled = false; privateMode = true; desktopMode = false }
        val s = Screen()
        s.awaitBlockList()
        // With ad blocking off, even a listed ad host loads.
        assertNull(s.web.webViewClient.shouldInterceptRequest(s.ui.web, s.request("https://cdn.taboola.com/loader.js")))
        assertFalse(CookieManager.getInstance().acceptCookie())
        assertEquals(Prefs.UA_TV, s.ui.web.settings.userAgentString)
    }
}
