package config

import android.app.Application
import android.content.Context

/**
 * The remote config and its fetch time, kept in the application's SharedPreferences.
 */
class AdConfig(application: Application) {
    private val prefs = application.getSharedPreferences("adrop_ad_config", Context.MODE_PRIVATE)

    var testMode: Boolean
        get() = prefs.getBoolean("testMode", false)
        set(value) = prefs.edit().putBoolean("testMode", value).apply()

    var lastFetchTime: Long
        get() = prefs.getLong("lastFetchTime", 0L)
        set(value) = prefs.edit().putLong("lastFetchTime", value).apply()

    var placeholder: String
        get() = prefs.getString("placeholder", null) ?: DEFAULT_PLACEHOLDER
        set(value) = prefs.edit().putString("placeholder", value).apply()

    /**
     * Before the first fetch the template is the placeholder alone, so a creative shows as it is.
     */
    var template: String
        get() = prefs.getString("template", null) ?: placeholder
        set(value) = prefs.edit().putString("template", value).apply()

    companion object {
        const val DEFAULT_PLACEHOLDER = "{{AD_TAG}}"
    }
}
