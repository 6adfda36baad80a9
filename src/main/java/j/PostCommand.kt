package j

import executor.MainThreadExecutor

/**
 * Posted to the main thread; when it runs, it hands the runnable to the executor.
 */
class PostCommand(private val executor: MainThreadExecutor, private val runnable: Runnable) : Runnable {
    override fun run() {
        executor.execute(runnable)
    }
}
