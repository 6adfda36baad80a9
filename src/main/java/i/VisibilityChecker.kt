/*
 * Decides on the main thread whether the banner behind a ViewTreeObserverListener is visible
 * enough to count an impression, then posts itself again as a DelayedCommand with a 200 ms delay
 * while the tracked view stays attached. It reads the listener's weak view reference, shared
 * visibleRect and bannerHolder, so a cleared holder stops impressions but not the polling.
 */
package i

import android.graphics.Rect
import android.view.View
import j.DelayedCommand

internal class VisibilityChecker(val tracker: ViewTreeObserverListener) : Runnable {

    override fun run() {
        val trackedView = tracker.viewRef.get()
        if (trackedView is View) {
            val banner = tracker.bannerHolder?.banner

            if (trackedView.isShown
                && trackedView.width != 0
                && trackedView.height != 0
                && trackedView.getGlobalVisibleRect(tracker.visibleRect)
            ) {
                if (banner != null) {
                    val host = banner.host

                    val percentVisible: Int = if (host.isShown) {
                        val rect = Rect()
                        host.getGlobalVisibleRect(rect)
                        rect.run {
                            val visibleAreaSize = width() * height()
                            val hostAreaSize = host.width * host.height
                            if (hostAreaSize != 0) {
                                // Integer percent of the host area on screen: a 300x250 host with
                                // 300x125 visible gives 37500*100/75000 = 50, which fails the
                                // strict > 50 test below. A zero-size host yields -1.
                                visibleAreaSize * 100 / hostAreaSize
                            } else {
                                -1
                            }
                        }
                    } else {
                        -1
                    }

                    if (percentVisible > 50) {
                        host.trackImpression()
                    }
                }
            }
        }

        val trackerView = tracker.viewRef.get() as View?

        if (trackerView != null && trackerView.isAttachedToWindow) {
            // re-check after a short delay while the view is still attached
            tracker.uiExecutor.post(DelayedCommand(tracker.uiExecutor, this, 200L))
        }
    }
}
