/*
 * Watches a weakly referenced view's tree observer and, on each pre-draw and global layout pass,
 * schedules a VisibilityChecker on the main-thread executor. Construction builds the checker and
 * registers both callbacks immediately, so events arrive as soon as the instance exists. The
 * owning banner is attached later through bannerHolder, which the checker reads.
 */
package i

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import banner.BannerViewHolder
import executor.MainThreadExecutor
import j.PostCommand
import java.lang.ref.Reference
import java.lang.ref.WeakReference

internal class ViewTreeObserverListener(
    trackedViewRef: WeakReference<*>,
    uiThreadExecutor: MainThreadExecutor
) : ViewTreeObserver.OnPreDrawListener,
    ViewTreeObserver.OnGlobalLayoutListener {
    private val visibilityCheck: VisibilityChecker
    val viewRef: Reference<*> = trackedViewRef
    val uiExecutor: MainThreadExecutor = uiThreadExecutor
    val visibleRect: Rect = Rect()

    var bannerHolder: BannerViewHolder? = null

    override fun onPreDraw(): Boolean {
        // Runs the check both through a posted PostCommand and a direct execute; returning true
        // lets the draw proceed.
        uiExecutor.post(PostCommand(uiExecutor, visibilityCheck))
        uiExecutor.execute(visibilityCheck)
        return true
    }

    override fun onGlobalLayout() {
        uiExecutor.post(PostCommand(uiExecutor, visibilityCheck))
        uiExecutor.execute(visibilityCheck)
    }

    fun attachListeners() {
        val v = viewRef.get()

        // Registration is skipped if the view was collected or its observer is no longer alive.
        if (v is View && v.viewTreeObserver.isAlive) {
            v.viewTreeObserver.run {
                addOnPreDrawListener(this@ViewTreeObserverListener)
                addOnGlobalLayoutListener(this@ViewTreeObserverListener)
            }
        }
    }

    init {
        visibilityCheck = VisibilityChecker(this)
        attachListeners()
    }
}
