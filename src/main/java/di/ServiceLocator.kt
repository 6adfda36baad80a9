/*
 * Holds the shared executors, ad configuration, network client and view-tracker registry for the
 * whole process. Each is built lazily the first time it is used. application must be assigned
 * before adConfig is first read, because AdConfig is built from it.
 */
package di

import android.app.Application
import android.os.Handler
import android.os.Looper
import config.AdConfig
import executor.BackgroundExecutor
import executor.MainThreadExecutor
import network.AdEventRepository
import i.ViewTrackerRegistry

class ServiceLocator {
    val mainExecutor: MainThreadExecutor by lazy { MainThreadExecutor(Handler(Looper.getMainLooper())) }
    val backgroundExecutor: BackgroundExecutor by lazy { BackgroundExecutor() }
    lateinit var application: Application
    val adConfig: AdConfig by lazy { AdConfig(application) }
    val networkClient: AdEventRepository by lazy { AdEventRepository() }
    internal val viewTrackerRegistry: ViewTrackerRegistry by lazy { ViewTrackerRegistry(mainExecutor) }

    companion object {
        @Volatile
        var instance: ServiceLocator? = null

        // Returns the shared instance, creating it on first use
        fun get(): ServiceLocator =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // creating separate instances.
                instance ?: ServiceLocator().also { instance = it }
            }
    }
}
