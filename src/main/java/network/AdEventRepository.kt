/*
 * Talks to the ad server by posting GraphQL JSON over HttpURLConnection. remoteConfig, fetchAd and
 * track each build their variables with an Apollo JsonWriter and share the private post helper,
 * which throws on transport errors, on any status other than 200 and on a body that is not JSON.
 * Each public method catches those failures itself: remoteConfig answers null, fetchAd answers a
 * FetchAdResult with no response and ERROR_CODE_NETWORK, and track only logs. Every call blocks
 * its thread on network I/O.
 */
package network

import adapters.RemoteConfigInputAdapter
import android.util.Log
import app.graphql.AdResult
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.json.buildJsonString
import com.apollographql.apollo3.api.json.writeObject
import io.adrop.ads.model.AdropErrorCode
import model.AdEvent
import org.json.JSONObject
import remoteconfig.RemoteConfigInput
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The result of fetchAd: the server's answer, or the error code when the call failed.
 */
class FetchAdResult(val response: Response?, val errorCode: AdropErrorCode?) {
    /**
     * response.data.ad is null when the server had no ad for the unit; that is still a successful
     * result with a null errorCode.
     */
    class Response(val data: Data?)
    class Data(val ad: AdResult?)
}

/**
 * GraphQL over HTTP POST to the ad server named by the system property adrop.server.url.
 */
class AdEventRepository {
    /**
     * The property is read on every post, so setting it redirects later calls at any time; when it
     * is unset, DEFAULT_SERVER_URL is used.
     */
    private val serverUrl: String get() = System.getProperty(SERVER_URL_PROPERTY) ?: DEFAULT_SERVER_URL

    /** The remote config (template, placeholder, testMode), or null when the call failed. */
    fun remoteConfig(input: RemoteConfigInput): JSONObject? = try {
        post("RemoteConfig", REMOTE_CONFIG_QUERY) {
            name("input")
            // The generated adapter writes the input object. As the initialize test shows, an
            // absent Optional field is left out of the JSON, while a present null is written as
            // null.
            writeObject { RemoteConfigInputAdapter.toJson(this, CustomScalarAdapters.Empty, input) }
        }.getJSONObject("data").getJSONObject("remoteConfig")
    } catch (e: Exception) {
        Log.w(TAG, "remote config failed", e)
        null
    }

    fun fetchAd(unitId: String): FetchAdResult = try {
        // A missing "data" throws and becomes a network error. A missing or null "ad" becomes a
        // null AdResult through optJSONObject, and each field that the server sends as null is
        // kept as null.
        val ad = post("Ad", AD_QUERY) { name("unitId").value(unitId) }
            .getJSONObject("data").optJSONObject("ad")?.let {
                AdResult(
                    if (it.isNull("id")) null else it.getString("id"),
                    if (it.isNull("format")) null else it.getInt("format"),
                    if (it.isNull("creative")) null else it.getString("creative")
                )
            }
        FetchAdResult(FetchAdResult.Response(FetchAdResult.Data(ad)), null)
    } catch (e: Exception) {
        Log.w(TAG, "ad request failed", e)
        // Any failure is reported as ERROR_CODE_NETWORK, whether it comes from the connection, the
        // HTTP status or parsing.
        FetchAdResult(null, AdropErrorCode.ERROR_CODE_NETWORK)
    }

    fun track(event: AdEvent, id: String?, unitId: String) {
        try {
            post("Track", TRACK_MUTATION) {
                name("event").value(event.name)
                name("id")
                // A null id is written as JSON null, so the id variable is always present in the
                // request.
                NullableStringAdapter.toJson(this, CustomScalarAdapters.Empty, id)
                name("unitId").value(unitId)
            }
        } catch (e: Exception) {
            Log.w(TAG, "tracking $event failed", e)
        }
    }

    /**
     * The request body is {operationName, query, variables}; the variables lambda writes its
     * fields inside the nested variables object.
     */
    private fun post(operationName: String, query: String, variables: JsonWriter.() -> Unit): JSONObject {
        val body = buildJsonString {
            writeObject {
                name("operationName").value(operationName)
                name("query").value(query)
                name("variables")
                writeObject(variables)
            }
        }
        val connection = URL(serverUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            // A non-200 reply throws before the body is read, so callers handle it the same way as
            // a transport failure.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // disconnect runs on success and on failure alike; on success the body has already
            // been read into a string.
            connection.disconnect()
        }
    }

    companion object {
        const val SERVER_URL_PROPERTY = "adrop.server.url"
        const val DEFAULT_SERVER_URL = "https://ad-server.example/graphql"
        private const val TAG = "AdEventRepository"
        /**
         * This limit applies to the connect and to the reads separately, so one call can wait
         * longer than 10 seconds in total.
         */
        private const val TIMEOUT_MS = 10_000
        private const val REMOTE_CONFIG_QUERY =
            "query RemoteConfig(\$input: RemoteConfigInput!) { remoteConfig(input: \$input) { template placeholder testMode } }"
        private const val AD_QUERY =
            "query Ad(\$unitId: String!) { ad(unitId: \$unitId) { id format creative } }"
        private const val TRACK_MUTATION =
            "mutation Track(\$event: String!, \$id: String, \$unitId: String!) { track(event: \$event, id: \$id, unitId: \$unitId) }"
    }
}
