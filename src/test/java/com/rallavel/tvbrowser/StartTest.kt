package com.rallavel.tvbrowser

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test fun launcherOpensTheScreenOnTheHomePage() {
        val s = Screen() // binding the screen finds every view of ActivityMainBinding
        val pm = s.app.packageManager
        assertEquals(MainActivity::class.java.name, pm.getLaunchIntentForPackage(s.app.packageName)!!.component!!.className)
        assertEquals(MainActivity::class.java.name, pm.getLeanbackLaunchIntentForPackage(s.app.packageName)!!.component!!.className)
        assertEquals("file:///android_asset/home.html", s.web.lastLoadedUrl)
        assertEquals("com.rallavel.tvbrowser:layout/activity_main", s.activity.resources.getResourceName(R.layout.activity_main))
        assertEquals(Prefs.UA_DESKTOP, s.ui.web.settings.userAgentString)
        assert(s.ui.web.settings.javaScriptEnabled && s.ui.web.settings.domStorageEnabled)
    }
}
