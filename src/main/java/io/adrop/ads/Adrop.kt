/*
 * Holds the process-wide production flag and starts the SDK: it records the flag, logs a warning
 * outside production, stores the Application in ServiceLocator, and hands an InitializeTask with
 * the ad config to the background executor.
 */
package io.adrop.ads

import android.app.Application
import android.util.Log
import di.ServiceLocator
import config.InitializeTask

/**
 * The SDK Initializer.
 */
object Adrop {
    private var _production = false

    /**
     * Whether the SDK runs in production mode.
     */
    @JvmStatic
    val isProduction: Boolean
        get() = _production

    fun initialize(context: Application, production: Boolean = false) {
        _production = production
        if (!isProduction) {
            Log.w(
                "Nimbo::" + Adrop::class.java.simpleName, "\u26a0\ufe0f !!ATTENTION!! \u26a0\ufe0f\n" +
                        "Nimbo is not in production mode.\n" +
                        "Please make sure that the Nimbo SDK is set to production mode before deployment." +
                        "\nLearn more: https://docs.nimbo.example/fundamentals/get-started/add-to-android#initialize"
            )
        }

        val serviceLocator = ServiceLocator.get()
        // Stored before the task is queued; providers such as UserAgentProvider read the
        // application from the locator.
        serviceLocator.application = context

        val adConfig = serviceLocator.adConfig
        serviceLocator.backgroundExecutor.execute(InitializeTask(serviceLocator, adConfig, null))
    }
}
