package j

import executor.MainThreadExecutor

/**
 * Posted to the main thread; when it runs, it schedules the runnable after delayMs.
 */
class DelayedCommand(
    private val executor: MainThreadExecutor,
    private val runnable: Runnable,
    private val delayMs: Long
) : Runnable {
    override fun run() {
        executor.postDelayed(runnable, delayMs)
    }
}
