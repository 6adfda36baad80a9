/*
 * Builds a RemoteConfigInput from the package name, the SDK version, a SHA-256 hash of the stored
 * template and device meta info, and sends it through the network client. The answered template,
 * placeholder and testMode are written into AdConfig. A null answer returns before any write.
 * Nothing is caught here, so an exception propagates, but only after onComplete has run in
 * finally.
 */
package config

import com.apollographql.apollo3.api.Optional
import di.ServiceLocator
import i.HashUtils
import i.ManufacturerProvider
import i.OsVersionProvider
import i.PlatformProvider
import i.TimeZoneIdProvider
import i.TimeZoneOffsetProvider
import i.UserAgentProvider
import io.adrop.ads.Adrop
import org.json.JSONObject
import remoteconfig.RemoteConfigInput
import version.VersionProvider

/**
 * Fetches the remote config and keeps it in AdConfig; when the server can't be reached AdConfig
 * keeps what it had. onComplete runs when the task ends either way.
 */
class InitializeTask(
    private val serviceLocator: ServiceLocator,
    private val adConfig: AdConfig,
    private val onComplete: (() -> Unit)? = null
) : suspend () -> Unit {

    override suspend fun invoke() {
        try {
            val metaInfo = JSONObject()
                .put("platform", PlatformProvider())
                .put("osVersion", OsVersionProvider())
                .put("manufacturer", ManufacturerProvider())
                .put("timeZoneId", TimeZoneIdProvider())
                .put("timeZoneOffset", TimeZoneOffsetProvider())
                .put("userAgent", UserAgentProvider())
            // tagHash hashes the template stored now; before any fetch that is the default
            // placeholder, as the initialize test checks.
            val input = RemoteConfigInput(
                uid = serviceLocator.application.packageName,
                sdkv = VersionProvider(),
                tagHash = HashUtils.sha256Hex(adConfig.template),
                metaInfo = Optional.present(metaInfo.toString()),
                production = Optional.present(Adrop.isProduction)
            )
            val config = serviceLocator.networkClient.remoteConfig(input) ?: return
            // Both strings are read before anything is written, so a config missing either key
            // throws and leaves AdConfig unchanged.
            val template = config.getString("template")
            val placeholder = config.getString("placeholder")
            adConfig.template = template
            adConfig.placeholder = placeholder
            adConfig.testMode = config.optBoolean("testMode", false)
            // The fetch time is stamped last, so code that waits on lastFetchTime finds the other
            // values already stored.
            adConfig.lastFetchTime = System.currentTimeMillis()
        } finally {
            onComplete?.invoke()
        }
    }
}
