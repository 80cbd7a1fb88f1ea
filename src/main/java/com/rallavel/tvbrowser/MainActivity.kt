/*
 * Runs the browser's single screen. onCreate wires the WebView, its two clients, the cursor
 * overlay's callbacks and the menu buttons, then loads the home page. Remote keys reach
 * dispatchKeyEvent, which gives them to the cursor only while no menu, address bar or full-screen
 * video is in front. The cursor's taps come back as MotionEvents sent through the view tree.
 * PageClient records the page host and resets the block counter on each page start, and every
 * sub-resource request is checked by the ad-block engine before it loads. Preferences are read
 * again on every toggle, so changes take effect without a restart.
 */
package com.rallavel.tvbrowser

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import com.rallavel.tvbrowser.databinding.ActivityMainBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Ember's one screen: a WebView driven by the remote. Direction keys move the cursor overlay, OK
 * clicks the page under it, MENU opens the side menu, and every request the page makes passes
 * the ad-block engine first.
 */
class MainActivity : Activity() {

    private lateinit var b: ActivityMainBinding
    private lateinit var prefs: Prefs
    /**
     * Readable from outside but set only in onCreate, after prefs, because its enabled flag is
     * copied from them there.
     */
    lateinit var adBlock: AdBlockEngine; private set
    // Loads the cached or bundled block list, then refreshes it from the network.
    lateinit var blockList: Job; private set

    /**
     * Main-thread scope for the block-list job; onDestroy cancels it so the load doesn't outlive
     * the activity.
     */
    private val scope = MainScope()

    // Kept when a page starts: shouldInterceptRequest runs off the main thread, where the
    // WebView may not be asked for its URL.
    @Volatile private var pageHost: String? = null

    // Set while a video is full screen.
    private var fullScreenCallback: WebChromeClient.CustomViewCallback? = null

    // OK went down while the cursor had the keys, and has neither tapped nor long-tapped yet.
    private var okHeld = false

    /**
     * One shared Runnable, so toast can cancel a pending hide by identity before posting a new
     * one.
     */
    private val hideToast = Runnable { b.toast.visibility = View.GONE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        prefs = Prefs(this)
        // prefs must already exist here, because the engine's enabled flag is copied from them.
        adBlock = AdBlockEngine(this).apply { enabled = prefs.adBlockEnabled }
        // The job is launched and onCreate carries on at once, so the first page can load before
        // the list does; RulesTest shows that nothing is blocked until initialise has run.
        blockList = scope.launch { adBlock.initialise(); adBlock.refreshFromNetwork() }

        b.web.settings.javaScriptEnabled = true
        b.web.settings.domStorageEnabled = true
        applyUserAgent()
        // CookieManager is process-wide, so private mode turns cookies off for every WebView and
        // not only this one.
        CookieManager.getInstance().setAcceptCookie(!prefs.privateMode)
        b.web.webViewClient = PageClient()
        b.web.webChromeClient = ChromeClient()

        b.urlBar.setOnEditorActionListener { _, actionId, event ->
            // A hardware Enter arrives as down and then up; only the down loads.
            if (actionId == EditorInfo.IME_ACTION_GO || event?.action == KeyEvent.ACTION_DOWN) go()
            // Returning true marks the action as consumed, both for key events and for the IME
            // action.
            true
        }

        showCursor()
        // Down and up share one time stamp and are sent back to back, so the page sees a press of
        // zero duration at the cursor's point.
        b.cursor.onTap = { x, y ->
            val t = SystemClock.uptimeMillis()
            touch(t, MotionEvent.ACTION_DOWN, x, y)
            touch(t, MotionEvent.ACTION_UP, x, y)
        }
        b.cursor.onLongTap = { x, y ->
            val t = SystemClock.uptimeMillis()
            touch(t, MotionEvent.ACTION_DOWN, x, y)
            // Lifted after the long-press time, so the view under the cursor sees a long press.
            b.root.postDelayed({ touch(t, MotionEvent.ACTION_UP, x, y) }, ViewConfiguration.getLongPressTimeout() + 100L)
        }
        // Edge pushes arrive as pixel deltas and scroll the page; RemoteTest holds Down at the
        // bottom edge and sees scrollY grow.
        b.cursor.onEdgeScroll = { dx, dy -> b.web.scrollBy(dx, dy) }

        b.btnMenu.setOnClickListener { toggleMenu() }
        // Each item's job runs after menuItem has closed the panel, so focus is already back on
        // the WebView when the page loads.
        menuItem(b.mHome) { b.web.loadUrl(prefs.homeUrl) }
        menuItem(b.mReload) { b.web.reload() }
        menuItem(b.mShields) { toggleShields() }
        menuItem(b.mClear) { clearData() }
        // Flips the stored flag, swaps the user agent, then reloads so the site sees the new
        // agent; the toast reads the flag after the flip.
        menuItem(b.mDesktop) {
            prefs.desktopMode = !prefs.desktopMode
            applyUserAgent()
            b.web.reload()
            toast(if (prefs.desktopMode) "Desktop site" else "TV site")
        }
        menuItem(b.mZoomIn) { b.web.zoomIn() }
        menuItem(b.mZoomOut) { b.web.zoomOut() }
        menuItem(b.mBookmarks) { showBookmarks() }
        menuItem(b.mAddBookmark) { addBookmark() }
        menuItem(b.mSearchEngine) { chooseSearchEngine() }
        menuItem(b.mPointer) {
            prefs.cursorMode = !prefs.cursorMode
            showCursor()
            toast(if (prefs.cursorMode) "Pointer on" else "Pointer off")
        }
        // Selecting all lets typing replace the old address, and with the bar focused,
        // dispatchKeyEvent leaves the keys to the bar.
        menuItem(b.mAddress) {
            b.urlBar.requestFocus()
            b.urlBar.selectAll()
            getSystemService(InputMethodManager::class.java)?.showSoftInput(b.urlBar, 0)
        }

        // Focus starts on the WebView so the address bar doesn't hold it and the cursor gets the
        // remote's keys.
        b.web.requestFocus()
        b.web.loadUrl(prefs.homeUrl)
    }

    /**
     * A direction still held when the activity leaves the foreground would never get its key-up,
     * so the cursor lets go of everything here.
     */
    override fun onPause() {
        b.cursor.releaseAll()
        super.onPause()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        val down = event.action == KeyEvent.ACTION_DOWN
        // MENU is swallowed on both down and up, and only the up toggles, so one press opens or
        // closes the menu exactly once.
        if (code == KeyEvent.KEYCODE_MENU) { if (!down) toggleMenu(); return true }
        // The page has the keys only while nothing else is in front of it.
        val cursorHasKeys = prefs.cursorMode && b.menuPanel.visibility != View.VISIBLE &&
            !b.urlBar.hasFocus() && fullScreenCallback == null
        // With the cursor off or covered, keys take the normal route: focus navigation, the menu's
        // buttons, the address bar or the full-screen view.
        if (!cursorHasKeys) return super.dispatchKeyEvent(event)
        // Example with a 500 ms long-press time: the first down sets okHeld, and a repeat 550 ms
        // after downTime long-taps and clears it, so later repeats and the release do nothing.
        // Released at 200 ms instead, the up finds okHeld still set and taps.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            // Held past the long-press time, the repeats long-tap once and the release does nothing.
            if (down && event.repeatCount == 0) okHeld = true
            else if (down && okHeld && event.eventTime - event.downTime >= ViewConfiguration.getLongPressTimeout()) {
                okHeld = false; b.cursor.longTap()
            } else if (!down && okHeld) { okHeld = false; b.cursor.tap() }
            return true
        }
        // The cursor reports whether it used the direction; keys it doesn't claim fall through to
        // the system.
        if (if (down) b.cursor.onDirectionDown(code) else b.cursor.onDirectionUp(code)) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Each Back undoes one layer, in this order: full-screen video, then the menu, then page
     * history. Only when none is left does the activity finish.
     */
    @Deprecated("Back is handled here on every API level Ember runs on")
    override fun onBackPressed() {
        when {
            fullScreenCallback != null -> exitFullScreen()
            b.menuPanel.visibility == View.VISIBLE -> toggleMenu()
            b.web.canGoBack() -> b.web.goBack()
            else -> super.onBackPressed()
        }
    }

    /**
     * UrlUtils.normalise turns whatever was typed into an address, using the chosen engine's
     * template for searches. The keyboard is then hidden and focus returns to the WebView, which
     * gives the keys back to the cursor.
     */
    private fun go() {
        b.web.loadUrl(UrlUtils.normalise(b.urlBar.text.toString(), prefs.searchTemplate))
        getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(b.urlBar.windowToken, 0)
        b.web.requestFocus()
    }

    /** A touch at the cursor's point, dispatched through the screen's views as a finger's would be. */
    private fun touch(downTime: Long, action: Int, x: Float, y: Float) {
        // Both events of a tap carry the same downTime, and eventTime is the moment of sending;
        // that is how the long tap's release lands after the long-press time. Sending to the root
        // lets the event reach whichever view lies under the point, as a finger's would, and the
        // event is recycled once dispatch returns.
        val e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        b.root.dispatchTouchEvent(e)
        e.recycle()
    }

    private fun showCursor() { b.cursor.visibility = if (prefs.cursorMode) View.VISIBLE else View.GONE }

    private fun applyUserAgent() {
        b.web.settings.userAgentString = if (prefs.desktopMode) Prefs.UA_DESKTOP else Prefs.UA_TV
    }

    private fun showBlocked() { b.shieldBadge.text = adBlock.blockedOnThisPage.toString() }

    /**
     * Removing the pending hide first gives each new message its full two seconds, rather than
     * letting an older message's timer hide it.
     */
    private fun toast(message: String) {
        b.toast.text = message
        b.toast.visibility = View.VISIBLE
        b.toast.removeCallbacks(hideToast)
        b.toast.postDelayed(hideToast, 2000)
    }

    // --- Menu ------------------------------------------------------------

    private fun toggleMenu() {
        if (b.menuPanel.visibility == View.VISIBLE) {
            b.menuPanel.visibility = View.GONE
            b.web.requestFocus()
            return
        }
        // Held directions are released before the menu takes the keys, since their key-ups would
        // go to the menu and not to the cursor.
        b.cursor.releaseAll()
        // The stats are read once, on opening, and don't change while the panel stays open.
        b.menuStat.text = "Blocked on this page: ${adBlock.blockedOnThisPage}\n" +
            "Blocked in all: ${prefs.totalBlocked}\nRules: ${adBlock.ruleCount}"
        b.menuPanel.visibility = View.VISIBLE
        // Focus on the first item lets the D-pad walk the menu.
        b.mHome.requestFocus()
    }

    /** Choosing an item closes the menu, then does the item's job. */
    private fun menuItem(button: Button, job: () -> Unit) = button.setOnClickListener { toggleMenu(); job() }

    private fun toggleShields() {
        // Before any page has started there is no host, and the item does nothing.
        val host = pageHost ?: return
        if (adBlock.isAllowlisted(host)) {
            adBlock.blockSite(host); toast("Shields up for $host")
        } else {
            adBlock.allowSite(host); toast("Shields down for $host")
        }
        // The reload makes the page's requests go through the check again under the new setting.
        b.web.reload()
    }

    private fun clearData() {
        b.web.clearCache(true)
        b.web.clearHistory()
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
        toast("Browsing data cleared")
    }

    private fun showBookmarks() {
        // The list is read once, and both the click and the long-click indexes refer to this
        // snapshot.
        val list = prefs.bookmarks()
        val dialog = AlertDialog.Builder(this, R.style.Theme_Ember_Dialog)
            .setTitle(R.string.m_bookmarks)
            .setItems(list.map { it.title }.toTypedArray()) { _, i -> b.web.loadUrl(list[i].url) }
            .show()
        // A long press on a bookmark removes it.
        dialog.listView.setOnItemLongClickListener { _, _, i, _ ->
            prefs.removeBookmark(list[i].url)
            toast("Removed ${list[i].title}")
            dialog.dismiss()
            // Returning true consumes the long press, so it doesn't also count as a click that
            // opens the bookmark.
            true
        }
    }

    private fun addBookmark() {
        val url = b.web.url ?: return
        // The title falls back to the prettified host when the page has none or only blank text.
        // With no URL loaded, the method returns before saving anything.
        prefs.addBookmark(Bookmark(b.web.title?.takeIf { it.isNotBlank() } ?: UrlUtils.prettyHost(url), url))
        toast("Bookmarked")
    }

    private fun chooseSearchEngine() {
        val names = Prefs.SEARCH_ENGINES.keys.toTypedArray()
        AlertDialog.Builder(this, R.style.Theme_Ember_Dialog)
            .setTitle(R.string.m_search_engine)
            .setSingleChoiceItems(names, names.indexOf(prefs.searchEngine)) { d, i ->
                prefs.searchEngine = names[i]
                d.dismiss()
                toast("Searching with ${names[i]}")
            }
            .show()
    }

    // --- WebView clients -------------------------------------------------

    private inner class PageClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // The host is null for addresses without one, such as about:blank, and shouldBlock
            // then gets a null page host.
            pageHost = Uri.parse(url).host
            // The counter is reset on each start, so the badge and the later total count only this
            // page's blocks.
            adBlock.resetPageCounter()
            showBlocked()
            // The bar follows the page, but not while the user is typing in it.
            if (!b.urlBar.hasFocus()) b.urlBar.setText(url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            // Adds this page's count to the lifetime total kept in prefs.
            prefs.totalBlocked += adBlock.blockedOnThisPage
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            // Returning null lets the WebView fetch the resource itself.
            if (!adBlock.shouldBlock(request.url.toString(), pageHost)) return null
            // Views may only be touched on the main thread, so the badge update is posted there.
            runOnUiThread { showBlocked() }
            // The blocked request is answered with an empty body instead of being fetched.
            return adBlock.emptyResponse()
        }
    }

    private inner class ChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            b.progress.progress = newProgress
            // The bar shows only while loading, and progress 100 hides it.
            b.progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // A non-null callback acts as the full-screen flag: it takes the keys from the cursor
            // and makes Back leave full screen first.
            fullScreenCallback = callback
            b.fullscreenHost.addView(view)
            b.fullscreenHost.visibility = View.VISIBLE
            b.toolbar.visibility = View.GONE
        }

        override fun onHideCustomView() = exitFullScreen()
    }

    private fun exitFullScreen() {
        // Returns at once when not in full screen. Clearing the field before calling back means a
        // repeat call made during onCustomViewHidden finds nothing to do.
        val callback = fullScreenCallback ?: return
        fullScreenCallback = null
        b.fullscreenHost.removeAllViews()
        b.fullscreenHost.visibility = View.GONE
        b.toolbar.visibility = View.VISIBLE
        callback.onCustomViewHidden()
    }
}
