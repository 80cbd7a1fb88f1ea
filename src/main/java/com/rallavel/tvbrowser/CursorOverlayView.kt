/*
 * Keeps an on-screen cursor position, moves it from held D-pad keys and paints it over the page.
 * Callers forward direction key downs and ups to onDirectionDown and onDirectionUp. These fill the
 * held set and start a Choreographer loop, and doFrame moves the cursor each frame until the set
 * empties. Movement stays inside the view bounds and asks the page to scroll through onEdgeScroll
 * near an edge. tap and longTap report the cursor position to their callbacks and briefly show a
 * pressed look.
 */
package com.rallavel.tvbrowser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Choreographer
import android.view.KeyEvent
import android.view.View
import java.util.HashSet

/**
 * Draws the on-screen cursor and converts held D-pad keys into smooth,
 * acceleration-ramped movement frame-by-frame via Choreographer.
 * Long-pressing a direction keeps moving (the keys fire repeat events,
 * which register as re-downs — we just keep the key in the held set).
 */
class CursorOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs), Choreographer.FrameCallback {

    var cursorX = 0f; private set
    var cursorY = 0f; private set

    // Callbacks
    var onTap: ((Float, Float) -> Unit)? = null          // short OK press
    var onLongTap: ((Float, Float) -> Unit)? = null      // long OK press
    var onEdgeScroll: ((dx: Int, dy: Int) -> Unit)? = null

    /**
     * Key codes of the direction keys now down; being a set, repeat downs from a held key add
     * nothing, and the frame loop runs while it is non-empty.
     */
    private val held = HashSet<Int>()
    /**
     * Frames since movement began, capped at RAMP_FRAMES; reset only when the first key goes down,
     * so adding a second direction keeps the current speed.
     */
    private var rampFrames = 0f
    private var running = false

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF8A3D")
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#66000000")
        style = Paint.Style.FILL
    }

    private var pressAnim = 0f

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // A position of (0,0) is read as "not yet placed", so a cursor parked exactly in the
        // top-left corner is recentred when the size changes.
        if (cursorX == 0f && cursorY == 0f) centre()
    }

    fun centre() { cursorX = width / 2f; cursorY = height / 2f; invalidate() }

    companion object {
        private const val MIN_SPEED = 7f        // px/frame at start
        private const val MAX_SPEED = 46f       // px/frame cap
        private const val RAMP_FRAMES = 26f
        private const val EDGE_ZONE = 110f
        private const val SCROLL_STEP = 26
        private val DIRECTION_KEYS = setOf(
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT
        )
    }

    fun onDirectionDown(keyCode: Int): Boolean {
        if (keyCode !in DIRECTION_KEYS) return false
        if (held.isEmpty()) rampFrames = 0f
        held.add(keyCode); start(); return true
    }

    fun onDirectionUp(keyCode: Int): Boolean {
        if (keyCode !in DIRECTION_KEYS) return false
        held.remove(keyCode); if (held.isEmpty()) stop(); return true
    }

    fun releaseAll() { held.clear(); stop() }

    fun tap() {
        pressAnim = 1f; invalidate()
        onTap?.invoke(cursorX, cursorY)
        postDelayed({ pressAnim = 0f; invalidate() }, 130)
    }

    fun longTap() {
        pressAnim = 1f; invalidate()
        onLongTap?.invoke(cursorX, cursorY)
        postDelayed({ pressAnim = 0f; invalidate() }, 200)
    }

    private fun start() { if (!running) { running = true; Choreographer.getInstance().postFrameCallback(this) } }
    private fun stop() { running = false; Choreographer.getInstance().removeFrameCallback(this) }

    override fun doFrame(frameTimeNanos: Long) {
        if (!running) return
        // Worked numbers: frame 1 gives about 7.06 px, frame 13 gives 7 + 39 × 0.25 = 16.75 px,
        // and frame 26 onwards gives 46 px.
        rampFrames = (rampFrames + 1f).coerceAtMost(RAMP_FRAMES)
        val accel = rampFrames / RAMP_FRAMES
        val speed = MIN_SPEED + (MAX_SPEED - MIN_SPEED) * accel * accel   // ease-in curve
        var dx = 0f; var dy = 0f
        // Opposite keys cancel out, and a diagonal moves the full speed on both axes.
        if (KeyEvent.KEYCODE_DPAD_LEFT in held) dx -= speed
        if (KeyEvent.KEYCODE_DPAD_RIGHT in held) dx += speed
        if (KeyEvent.KEYCODE_DPAD_UP in held) dy -= speed
        if (KeyEvent.KEYCODE_DPAD_DOWN in held) dy += speed

        cursorX = (cursorX + dx).coerceIn(0f, width.toFloat())
        cursorY = (cursorY + dy).coerceIn(0f, height.toFloat())

        // Edge-scroll: when the cursor hugs a screen edge, tell the page to scroll.
        var sx = 0; var sy = 0
        // Scrolling is asked for only in the direction of travel; with height 1080, moving down
        // below y 970 asks for 26 px per frame, and the clamp keeps the cursor at the edge so it
        // keeps asking.
        if (dy < 0 && cursorY < EDGE_ZONE) sy = -SCROLL_STEP
        if (dy > 0 && cursorY > height - EDGE_ZONE) sy = SCROLL_STEP
        if (dx < 0 && cursorX < EDGE_ZONE) sx = -SCROLL_STEP
        if (dx > 0 && cursorX > width - EDGE_ZONE) sx = SCROLL_STEP
        if (sx != 0 || sy != 0) onEdgeScroll?.invoke(sx, sy)

        invalidate()
        // The callback reposts itself each frame; the running flag drops a frame that stop could
        // not remove in time.
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onDraw(canvas: Canvas) {
        // The radius is 11 px at rest and 8 px when pressed, while the ring grows from 17 px to 25
        // px.
        val r = 11f - pressAnim * 3f
        // shadow
        canvas.drawCircle(cursorX + 2f, cursorY + 3f, r + 2f, shadow)
        // ember-orange ring + white dot
        canvas.drawCircle(cursorX, cursorY, r, fill)
        canvas.drawCircle(cursorX, cursorY, r + 6f + pressAnim * 8f, ring)
    }

    /**
     * Stopping here keeps Choreographer from calling a detached view.
     */
    override fun onDetachedFromWindow() { stop(); super.onDetachedFromWindow() }
}
