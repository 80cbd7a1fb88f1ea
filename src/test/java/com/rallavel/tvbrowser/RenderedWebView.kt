/*
 * Overrides four WebView methods for Robolectric tests. setFrame and requestFocus run the View and
 * ViewGroup versions directly through Robolectric's reflector, skipping WebView's own. That way
 * layout gives the page a size and requestFocus can move focus onto it. zoomIn and zoomOut only
 * move a counter that RemoteTest reads back.
 */
package com.rallavel.tvbrowser

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Stand-in for the part of a WebView renderer that the tests need (robolectric.properties names
 * it): Robolectric's WebView hands its frame and its zoom to a renderer it doesn't have, so the
 * page never gets a size or focus and zooms nothing. This keeps frame and focus as a ViewGroup
 * does and counts zoom steps.
 */
@Implements(WebView::class)
class RenderedWebView : ShadowWebView() {
    /**
     * The real WebView this shadow belongs to, injected by Robolectric; the reflectors call
     * through it.
     */
    @RealObject private lateinit var view: WebView
    /**
     * The net number of zoom steps: +1 for each zoomIn and -1 for each zoomOut.
     */
    var zoom = 0

    @Implementation protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int) =
        reflector(Frame::class.java, view).setFrame(left, top, right, bottom)

    @Implementation protected fun requestFocus(direction: Int, previous: Rect?) =
        reflector(Focus::class.java, view).requestFocus(direction, previous)

    @Implementation protected fun zoomIn(): Boolean { zoom++; return true }

    @Implementation protected fun zoomOut(): Boolean { zoom--; return true }

    @ForType(View::class)
    interface Frame { @Direct fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean }

    @ForType(ViewGroup::class)
    interface Focus { @Direct fun requestFocus(direction: Int, previous: Rect?): Boolean }
}
