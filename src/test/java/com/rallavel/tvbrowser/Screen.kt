/*
 * Builds a launched MainActivity through Robolectric and gives tests its bound views, the
 * WebView's shadow and a Prefs. It also offers helpers for keys, menu choices, address entry and
 * requests. The key helpers call dispatchKeyEvent directly, so they take the same routes as remote
 * keys. With the choreographer paused, nothing animates until idle advances the main looper's
 * clock, which ties the cursor's movement to simulated time.
 */
package com.rallavel.tvbrowser

import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.widget.Button
import com.rallavel.tvbrowser.databinding.ActivityMainBinding
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Ember as its launcher starts it, with the views of its screen and the remote's keys. */
class Screen {
    val app = RuntimeEnvironment.getApplication()
    /**
     * Started with the launcher's intent, and taken through create, start and resume by setup.
     */
    val controller = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    val activity: MainActivity = controller.get()
    /**
     * Binds to the content view's first child, the layout's root, to reach the same view objects
     * the activity uses.
     */
    val ui = ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    val web = shadowOf(ui.web)
    /**
     * A separate Prefs on the activity, through which tests read and set the stored values.
     */
    val prefs = Prefs(activity)

    // Frames follow the clock, one each time it moves: a held key's cursor steps once a frame.
    init { ShadowChoreographer.setPaused(true) }

    /** Runs the main thread for [ms] of the clock, a frame at a time. */
    fun idle(ms: Long = 0) {
        // Advances in 15 ms steps and then the remainder, so each step can run one frame:
        // idle(100) is six steps of 15 ms and one of 10 ms.
        repeat((ms / 15).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms % 15))
    }

    /**
     * downTime defaults to now. Passing an earlier one with a repeat count builds the repeats of a
     * held key.
     */
    fun key(code: Int, action: Int, downTime: Long = SystemClock.uptimeMillis(), repeat: Int = 0) =
        activity.dispatchKeyEvent(KeyEvent(downTime, SystemClock.uptimeMillis(), action, code, repeat))

    fun press(code: Int) { key(code, KeyEvent.ACTION_DOWN); key(code, KeyEvent.ACTION_UP) }

    /** Types into the address bar and presses Go; returns the URL the page then loads. */
    fun go(text: String): String? {
        ui.urlBar.setText(text)
        // Fires the address bar's editor listener as the keyboard's Go would.
        ui.urlBar.onEditorAction(EditorInfo.IME_ACTION_GO)
        return web.lastLoadedUrl
    }

    /** Opens the menu with its key and chooses an item. */
    fun choose(item: Button) { press(KeyEvent.KEYCODE_MENU); item.performClick() }

    /** A sub-resource request of the page, as the WebView hands it to its client. */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        // Not the main frame, as for the scripts and images a page loads.
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Runs the main thread until the block list's load and refresh are over. */
    fun awaitBlockList() {
        // Polls on wall-clock time for up to 20 seconds, running the main looper between short
        // sleeps. On timeout it returns quietly, and the test's own checks then fail.
        val end = System.currentTimeMillis() + 20_000
        while (!activity.blockList.isCompleted && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
    }
}
