/*
 * Checks the remote-config fetch that Adrop.initialize starts: the input it sends to the local
 * test server, the config it keeps, that an unreachable server changes nothing, and how
 * RemoteConfigInputAdapter writes absent versus present-null Optional fields. The tests wait on
 * lastFetchTime because InitializeTask writes it last.
 */
package io.adrop.ads

import adapters.RemoteConfigInputAdapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.json.buildJsonString
import com.apollographql.apollo3.api.json.writeObject
import config.InitializeTask
import di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import remoteconfig.RemoteConfigInput
import testing.TEMPLATE
import testing.idleUntil
import testing.startServer
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AdropInitializeTest {

    @Test
    fun initializeSendsTheInputAndKeepsTheServedConfig() {
        val server = startServer()
        val app = RuntimeEnvironment.getApplication()
        Adrop.initialize(app, production = true)
        val adConfig = ServiceLocator.get().adConfig
        // initialize returns before the fetch ends; idleUntil polls until the task has stamped the
        // fetch time.
        idleUntil { adConfig.lastFetchTime > 0 }

        val input = server.variables("RemoteConfig").single().getJSONObject("input")
        assertEquals(app.packageName, input.getString("uid"))
        assertEquals("0.2.1", input.getString("sdkv"))
        // The expected hash is the lowercase hex SHA-256 of the default placeholder, because no
        // template is stored before this first fetch.
        val digest = MessageDigest.getInstance("SHA-256").digest("{{AD_TAG}}".toByteArray())
        assertEquals(digest.joinToString("") { "%02x".format(it) }, input.getString("tagHash"))
        assertEquals("android", JSONObject(input.getString("metaInfo")).getString("platform"))
        assertEquals(true, input.getBoolean("production"))
        assertEquals(TEMPLATE, adConfig.template)
        assertEquals("[[AD]]", adConfig.placeholder)
        server.stop()
    }

    @Test
    fun serverDownLeavesTheConfigAsItWas() {
        // The server is started and stopped at once, so the config fetch finds nothing answering.
        startServer().stop()
        Adrop.initialize(RuntimeEnvironment.getApplication())
        val locator = ServiceLocator.get()
        // The task is run again and awaited, so the assertions follow a finished failed fetch.
        // remoteConfig turns the failure into null, which returns before any write.
        runBlocking { InitializeTask(locator, locator.adConfig)() }
        assertEquals(0L, locator.adConfig.lastFetchTime)
        assertEquals("{{AD_TAG}}", locator.adConfig.template)
    }

    @Test
    fun absentOptionalLeavesTheKeyOutWhilePresentNullWritesNull() {
        fun json(metaInfo: Optional<String?>) = JSONObject(buildJsonString {
            writeObject {
                // production is Absent in every case here, so it must never appear in the JSON.
                val input = RemoteConfigInput("u", "1", "h", metaInfo, Optional.Absent)
                RemoteConfigInputAdapter.toJson(this, CustomScalarAdapters.Empty, input)
            }
        })
        assertEquals(false, json(Optional.Absent).has("metaInfo"))
        assertEquals(true, json(Optional.present(null)).isNull("metaInfo"))
        assertEquals(false, json(Optional.present(null)).has("production"))
    }
}
