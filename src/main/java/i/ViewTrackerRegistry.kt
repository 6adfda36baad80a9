/*
 * Maps tracked objects weakly to their listeners, with a lock for lookup-then-insert and a shared
 * main-thread executor.
 */
package i

import executor.MainThreadExecutor
import java.util.WeakHashMap

internal class ViewTrackerRegistry(val uiThreadExecutor: MainThreadExecutor) {

    val viewTrackers = WeakHashMap<Any, ViewTreeObserverListener?>()
    val lock = Any()
}
