package executor

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs suspend blocks off the main thread; a block that fails ends alone.
 */
class BackgroundExecutor {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun execute(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                Log.w("BackgroundExecutor", "background task failed", e)
            }
        }
    }
}
