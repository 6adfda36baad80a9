package executor

import android.os.Handler
import android.os.Looper

/**
 * Runs work on the main thread: inline when already there, else posted to the handler.
 */
class MainThreadExecutor(private val handler: Handler) {

    fun execute(command: Runnable) {
        if (Looper.myLooper() == handler.looper) command.run() else handler.post(command)
    }

    fun post(command: Runnable) {
        handler.post(command)
    }

    /**
     * A pending delayed run of the same command is replaced, so one command is queued once.
     */
    fun postDelayed(command: Runnable, delayMs: Long) {
        handler.removeCallbacks(command)
        handler.postDelayed(command, delayMs)
    }
}
