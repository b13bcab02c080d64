/*
 * Covers a root FrameLayout with a full-size ImageView that shows the last non-blank PixelCopy
 * snapshot of that layout, then fades it out once fresh content has drawn. captureSnapshot fills
 * lastSnapshot asynchronously on the main-looper handler. showOverlay displays that snapshot and
 * arms one dismiss Runnable, fired by a WebView visual-state callback or by the root's first draw,
 * with a delayed post as fallback. Bitmaps move between lastSnapshot, displayedBitmap and one
 * spare, and releaseBitmap never touches a bitmap still held in one of those slots. After release,
 * late copies are recycled and showOverlay returns early because lastSnapshot is null.
 */
package com.ic.c8557.com_97a.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView

class WhiteFlashOverlayManager(
    private val activity: Activity,
    private val rootView: FrameLayout
) {
    companion object {
        private const val TAG = "WhiteFlashOverlay"
        /**
         * Default for maxDelayMs: the longest the overlay stays up if neither the WebView callback
         * nor a draw triggers dismissal.
         */
        private const val FALLBACK_DISMISS_MS = 1000L
        private const val FADE_DURATION_MS = 200L
    }

    /**
     * PixelCopy results and every dismiss post are delivered on the main thread through this
     * handler, so the bitmap fields are only touched there.
     */
    internal val handler = Handler(Looper.getMainLooper())
    private var overlayView: ImageView? = null
    private var lastSnapshot: Bitmap? = null
    private var reusable: Bitmap? = null
    internal var displayedBitmap: Bitmap? = null
    private var drawListener: ViewTreeObserver.OnDrawListener? = null
    internal var pendingDismiss: Runnable? = null
    /**
     * Bumped for each WebView request, so only the newest request's onComplete posts its dismiss.
     */
    private var visualStateRequestId = 0L
    private var released = false

    /**
     * Built lazily once and starts GONE and non-clickable; the theme-coloured background shows
     * through any transparent areas of the snapshot.
     */
    private fun ensureOverlay(): ImageView {
        if (overlayView == null) {
            overlayView = ImageView(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.FIT_XY
                setBackgroundColor(ThemeColors.primary())
                visibility = View.GONE
                isClickable = false
            }
        }
        return overlayView!!
    }

    // Samples a 3x3 grid of pixels; the snapshot counts as blank if all are transparent or all are white.
    private fun isBlankSnapshot(bitmap: Bitmap): Boolean {
        val w = bitmap.width
        val h = bitmap.height
        // A zero-size bitmap counts as blank.
        if (w <= 0 || h <= 0) return true
        val xs = intArrayOf(0, w / 2, w - 1)
        val ys = intArrayOf(0, h / 2, h - 1)
        var allTransparent = true
        var allWhite = true
        for (x in xs) {
            for (y in ys) {
                val pixel = bitmap.getPixel(x, y)
                if (Color.alpha(pixel) != 0) allTransparent = false
                if (pixel != Color.WHITE) allWhite = false
                // Returns as soon as both flags are false. For example, a transparent pixel clears
                // allWhite and a later opaque red pixel clears allTransparent.
                if (!allTransparent && !allWhite) return false
            }
        }
        return allTransparent || allWhite
    }

    /**
     * Takes the spare out of its slot and reuses it only if it is unrecycled and exactly w×h. A
     * 1080×1920 spare serves a 1080×1920 root, but it is recycled if the root is now 1920×1080.
     */
    private fun obtainBitmap(w: Int, h: Int): Bitmap {
        val existing = reusable
        if (existing != null) {
            reusable = null
            if (!existing.isRecycled && existing.width == w && existing.height == h) {
                return existing
            }
            try { existing.recycle() } catch (e: Exception) {}
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    }

    internal fun releaseBitmap(bitmap: Bitmap?) {
        // Skipping bitmaps still in use as snapshot, on screen, or already spare keeps them from
        // being recycled while referenced.
        if (bitmap == null || bitmap === lastSnapshot || bitmap === displayedBitmap || bitmap === reusable) return
        // Only one spare is kept, so the previous spare is recycled.
        reusable?.let { old -> try { old.recycle() } catch (e: Exception) {} }
        reusable = bitmap
    }

    internal fun removeDrawListener() {
        val listener = drawListener ?: return
        // A dead observer cannot remove listeners, but the field is still cleared.
        rootView.viewTreeObserver.takeIf { it.isAlive }?.let { observer ->
            try { observer.removeOnDrawListener(listener) } catch (e: Exception) {}
        }
        drawListener = null
    }

    fun applyThemeColor() {
        overlayView?.setBackgroundColor(ThemeColors.primary())
    }

    fun captureSnapshot() {
        val w = rootView.width
        val h = rootView.height
        // An unlaid-out root has nothing to copy.
        if (w <= 0 || h <= 0) return
        val bitmap = obtainBitmap(w, h)
        val loc = IntArray(2)
        rootView.getLocationInWindow(loc)
        // PixelCopy reads from the window surface, so the rect is in window coordinates.
        val rect = Rect(loc[0], loc[1], loc[0] + w, loc[1] + h)

        try {
            PixelCopy.request(activity.window, rect, bitmap, { result ->
                val isBlank = result == PixelCopy.SUCCESS && isBlankSnapshot(bitmap)
                // A result arriving after release is discarded.
                if (released) {
                    try { bitmap.recycle() } catch (e: Exception) {}
                } else if (result == PixelCopy.SUCCESS && !isBlank) {
                    val old = lastSnapshot
                    lastSnapshot = bitmap
                    releaseBitmap(old)
                } else {
                    releaseBitmap(bitmap)
                }
            }, handler)
        } catch (e: Exception) {
            releaseBitmap(bitmap)
        }
    }

    fun release() {
        released = true
        pendingDismiss?.let(handler::removeCallbacks)
        pendingDismiss = null
        removeDrawListener()

        overlayView?.let { view ->
            view.animate().cancel()
            view.setImageDrawable(null)
            (view.parent as? FrameLayout)?.removeView(view)
        }
        overlayView = null

        val displayed = displayedBitmap
        val snapshot = lastSnapshot
        val spare = reusable
        displayedBitmap = null
        lastSnapshot = null
        reusable = null

        try { displayed?.recycle() } catch (e: Exception) {}
        // After showOverlay the snapshot and displayed bitmap are usually the same object, and
        // these identity checks stop it being recycled twice.
        if (snapshot !== displayed) try { snapshot?.recycle() } catch (e: Exception) {}
        if (spare !== displayed && spare !== snapshot) try { spare?.recycle() } catch (e: Exception) {}
    }

    fun showOverlay(sourceView: WebView? = null, maxDelayMs: Long = FALLBACK_DISMISS_MS) {
        // Without a prior successful capture there is nothing to show.
        val bitmap = lastSnapshot ?: return
        val view = ensureOverlay()

        // Cancels any earlier dismiss and draw listener so only the dismiss armed below can act.
        pendingDismiss?.let(handler::removeCallbacks)
        removeDrawListener()

        if (view.parent == null) rootView.addView(view)
        view.bringToFront()
        view.animate().cancel()
        view.setImageBitmap(bitmap)
        view.alpha = 1f
        view.visibility = View.VISIBLE

        val oldDisplayed = displayedBitmap
        displayedBitmap = bitmap
        // The previously shown bitmap is released unless it is the one shown again.
        if (oldDisplayed !== bitmap) releaseBitmap(oldDisplayed)

        val dismiss = object : Runnable {
            override fun run() {
                // Up to three triggers may run this. Only the currently armed instance proceeds,
                // and clearing pendingDismiss makes it act once.
                if (pendingDismiss !== this) return
                pendingDismiss = null
                handler.removeCallbacks(this)
                removeDrawListener()
                view.animate()
                    .alpha(0f)
                    .setDuration(FADE_DURATION_MS)
                    .withEndAction {
                        view.visibility = View.GONE
                        view.setImageDrawable(null)
                        // displayedBitmap is cleared only if still this bitmap; releaseBitmap then
                        // keeps it if it is also lastSnapshot.
                        if (displayedBitmap === bitmap) displayedBitmap = null
                        releaseBitmap(bitmap)
                    }
                    .start()
            }
        }
        pendingDismiss = dismiss

        if (sourceView != null && sourceView.isAttachedToWindow) {
            visualStateRequestId++
            sourceView.postVisualStateCallback(
                visualStateRequestId,
                object : WebView.VisualStateCallback() {
                    override fun onComplete(requestId: Long) {
                        if (requestId != visualStateRequestId) return
                        handler.post(dismiss)
                    }
                }
            )
            // Forces a redraw so the visual-state callback is delivered.
            sourceView.invalidate()
        } else {
            val listener = object : ViewTreeObserver.OnDrawListener {
                private var fired = false
                override fun onDraw() {
                    if (fired) return
                    fired = true
                    // Removal is posted because ViewTreeObserver rejects removing an
                    // OnDrawListener during onDraw dispatch.
                    handler.post { removeDrawListener() }
                    handler.post(dismiss)
                }
            }
            drawListener = listener
            rootView.viewTreeObserver.addOnDrawListener(listener)
            rootView.invalidate()
        }

        // Fallback so the overlay is dismissed even if no callback or draw arrives.
        handler.postDelayed(dismiss, maxDelayMs)
    }
}
