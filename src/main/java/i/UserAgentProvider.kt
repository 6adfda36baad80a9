/*
 * Returns the system WebView default user-agent for the application held by ServiceLocator, or
 * "unknown" if that call throws.
 */
package i

import android.webkit.WebSettings
import di.ServiceLocator

internal object UserAgentProvider : () -> String? {
    override fun invoke(): String {
        return try {
            WebSettings.getDefaultUserAgent(ServiceLocator.get().application)
        } catch (t: Exception) {
            "unknown"
        }
    }
}
