/*
 * Plays the remote against a live Screen. Direction keys move the cursor overlay, OK taps or
 * long-taps the view under it, and the menu's items act on the WebView, the preferences, the
 * dialogs and the ad-block engine. A touch listener on the WebView records each synthetic event as
 * its action, x, y and time since down, so the tests can compare exact sequences. Screen pauses
 * the choreographer, so the cursor moves only when idle advances the clock.
 */
package com.rallavel.tvbrowser

import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RemoteTest {

    @Test fun cursorMovesClicksLongPressesAndScrollsAtTheEdge() {
        val s = Screen()
        val touches = mutableListOf<String>()
        // actionMasked 0 is a down and 1 is an up, and the last field is eventTime minus downTime.
        s.ui.web.setOnTouchListener { _, e -> touches += "${e.actionMasked} ${e.x} ${e.y} ${e.eventTime - e.downTime}"; true }
        val cursor = s.ui.cursor
        val start = cursor.cursorX
        // Held for 100 ms of frames, the cursor moves right but stays inside the overlay.
        s.key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN)
        s.idle(100)
        s.key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP)
        val x = cursor.cursorX
        val y = cursor.cursorY
        assertTrue(x > start && x < cursor.width)
        s.idle(100)
        assertEquals(x, cursor.cursorX) // let go, it stays

        s.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // A short OK press gives a down and an up at the cursor, both with zero duration.
        assertEquals(listOf("0 $x $y 0", "1 $x $y 0"), touches)

        touches.clear()
        val longPress = ViewConfiguration.getLongPressTimeout().toLong()
        val down = android.os.SystemClock.uptimeMillis()
        // All events of this press share one downTime, so the repeats measure their age from it.
        s.key(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN, down)
        s.idle(longPress)
        // The first repeat is already past the long-press time, so it long-taps; the second repeat
        // and the release then do nothing.
        s.key(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN, down, repeat = 1)
        s.key(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN, down, repeat = 2)
        s.key(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP, down)
        // Waits out the posted release, which comes the long-press time plus 100 ms after the
        // down.
        s.idle(longPress + 100)
        assertEquals(2, touches.size)
        assertTrue(touches[0].startsWith("0 $x $y") && touches[1].startsWith("1 $x $y"))
        // The up's age is beyond the long-press time, so the WebView sees a long press.
        assertTrue(touches[1].substringAfterLast(' ').toLong() > longPress)

        s.key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN)
        s.idle(1000)
        // A second of holding Down pins the cursor at the bottom edge, and the further steps
        // scroll the page.
        assertEquals(cursor.height.toFloat(), cursor.cursorY)
        assertTrue(s.ui.web.scrollY > 0)
        // pause runs onPause, which releases every held direction, and after that the scroll
        // position stays put.
        s.controller.pause() // lets go of the held key
        val scrolled = s.ui.web.scrollY
        s.idle(200)
        assertEquals(scrolled, s.ui.web.scrollY)
    }

    @Test fun pointerItemHandsTheKeysBackToAndroid() {
        val s = Screen()
        s.choose(s.ui.mPointer)
        // The pointer starts on, so one toggle turns it off and hides the overlay.
        assertFalse(s.prefs.cursorMode)
        assertEquals(View.GONE, s.ui.cursor.visibility)
        val x = s.ui.cursor.cursorX
        s.key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN)
        s.idle(100)
        // The key is left to the system, so the cursor doesn't move.
        assertEquals(x, s.ui.cursor.cursorX)
        s.key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP)
        s.choose(s.ui.mPointer)
        assertEquals(View.VISIBLE, s.ui.cursor.visibility)
    }

    @Test fun menuOpensByKeyAndButtonWithItsStatsAndClosesByBack() {
        val s = Screen()
        s.awaitBlockList()
        s.prefs.totalBlocked = 7
        s.press(KeyEvent.KEYCODE_MENU)
        assertEquals(View.VISIBLE, s.ui.menuPanel.visibility)
        assertTrue(s.ui.mHome.isFocused)
        // The menu reads its stats when it opens: nothing blocked on the home page, the stored
        // total of 7, and the loaded rule count.
        assertEquals("Blocked on this page: 0\nBlocked in all: 7\nRules: ${s.activity.adBlock.ruleCount}", s.ui.menuStat.text.toString())
        s.press(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, s.ui.menuPanel.visibility)
        // Back closes the menu rather than finishing the activity.
        assertFalse(s.activity.isFinishing)
        s.ui.btnMenu.performClick()
        assertEquals(View.VISIBLE, s.ui.menuPanel.visibility)
        s.ui.btnMenu.performClick()
        assertEquals(View.GONE, s.ui.menuPanel.visibility)
    }

    @Test fun pageItemsActOnTheWebView() {
        val s = Screen()
        s.ui.web.loadUrl("https://a.example/")
        s.choose(s.ui.mHome)
        assertEquals(View.GONE, s.ui.menuPanel.visibility)
        // Home loads the home-page asset, and the menu is already closed when it runs.
        assertEquals("file:///android_asset/home.html", s.web.lastLoadedUrl)
        s.choose(s.ui.mReload)
        assertEquals(1, s.web.reloadInvocations)

        CookieManager.getInstance().setCookie("https://a.example/", "k=v")
        s.choose(s.ui.mClear)
        assertTrue(s.web.wasClearCacheCalled() && s.web.wasClearHistoryCalled())
        assertNull(CookieManager.getInstance().getCookie("https://a.example/"))

        s.choose(s.ui.mDesktop)
        // Desktop mode starts on, so the first toggle switches to the TV agent and reloads; that
        // reload is the second, after the Reload item above.
        assertFalse(s.prefs.desktopMode)
        assertEquals(Prefs.UA_TV, s.ui.web.settings.userAgentString)
        assertEquals(2, s.web.reloadInvocations)
        s.choose(s.ui.mDesktop)
        assertEquals(Prefs.UA_DESKTOP, s.ui.web.settings.userAgentString)

        val zoom = Shadow.extract<RenderedWebView>(s.ui.web)
        s.choose(s.ui.mZoomIn)
        s.choose(s.ui.mZoomIn)
        s.choose(s.ui.mZoomOut)
        // Two steps in and one step out leave a net zoom of 1.
        assertEquals(1, zoom.zoom)

        s.ui.urlBar.setText("https://a.example/")
        s.choose(s.ui.mAddress)
        assertTrue(s.ui.urlBar.isFocused)
        // selectAll covers the whole 18-character address.
        assertEquals(18, s.ui.urlBar.selectionEnd - s.ui.urlBar.selectionStart)
        assertTrue(shadowOf(s.activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
    }

    @Test fun bookmarksAreAddedListedOpenedAndRemoved() {
        val s = Screen()
        s.ui.web.loadUrl("https://films.example/")
        s.choose(s.ui.mAddBookmark)
        val added = s.prefs.bookmarks()[0]
        assertEquals("https://films.example/", added.url)
        // When the page has a title, the bookmark uses it.
        assertEquals(s.ui.web.title, added.title)

        s.ui.web.loadUrl("https://other.example/")
        s.choose(s.ui.mBookmarks)
        val list = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(added.title, list.listView.adapter.getItem(0))
        // Clicking the first entry loads its URL, although another page is showing.
        shadowOf(list).clickOnItem(0)
        assertEquals("https://films.example/", s.web.lastLoadedUrl)

        s.choose(s.ui.mBookmarks)
        val again = ShadowAlertDialog.getLatestAlertDialog()
        // A long press on the first entry removes it and names it in the toast.
        again.listView.onItemLongClickListener.onItemLongClick(again.listView, null, 0, 0)
        assertTrue(s.prefs.bookmarks().none { it.url == "https://films.example/" })
        assertEquals("Removed ${added.title}", s.ui.toast.text.toString())
    }

    @Test fun chosenSearchEngineIsUsedBySearches() {
        val s = Screen()
        s.choose(s.ui.mSearchEngine)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The first engine in key order is the default, so it is checked when the dialog opens.
        assertEquals(0, dialog.listView.checkedItemPosition)
        // The fourth engine's template is used for the next search.
        shadowOf(dialog).clickOnItem(3)
        assertEquals("Google", s.prefs.searchEngine)
        assertEquals("https://www.google.com/search?q=cats", s.go("cats"))
    }

    @Test fun shieldsGoDownAndUpForTheSiteOnScreen() {
        val s = Screen()
        s.awaitBlockList()
        s.web.webViewClient.onPageStarted(s.ui.web, "https://www.news.example/", null)
        s.choose(s.ui.mShields)
        // Lowering the shields for the page's www host makes the bare host count as allowed, and
        // its ad requests pass.
        assertTrue(s.activity.adBlock.isAllowlisted("news.example"))
        assertFalse(s.activity.adBlock.shouldBlock("https://cdn.taboola.com/x.js", "www.news.example"))
        assertEquals(1, s.web.reloadInvocations)
        s.choose(s.ui.mShields)
        assertTrue(s.activity.adBlock.shouldBlock("https://cdn.taboola.com/x.js", "www.news.example"))
        // The second toggle raises the shields again, and the toast names the host as the page
        // gave it.
        assertEquals("Shields up for www.news.example", s.ui.toast.text.toString())
    }
}
