// Stand-in for the ad server, which can't be had here: a plain HTTP server on 127.0.0.1 that
// answers the library's three GraphQL operations by name. Compiled for the tests and the example
// only, not into the library.
package adserver

import com.sun.net.httpserver.HttpServer
import model.AdFormat
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StandInAdServer(private val remoteConfig: JSONObject) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val ads = ConcurrentHashMap<String, JSONObject>()

    /** Every request body received, in order. */
    val requests = CopyOnWriteArrayList<JSONObject>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/graphql"

    /** The variables of each request of the named operation. */
    fun variables(operationName: String) =
        requests.filter { it.getString("operationName") == operationName }.map { it.getJSONObject("variables") }

    /** The tracked events: event, id and unitId of each. */
    val events get() = variables("Track")

    fun registerAd(unitId: String, id: String, creative: String) {
        ads[unitId] = JSONObject().put("id", id).put("format", AdFormat.BANNER).put("creative", creative)
    }

    fun start() = apply {
        server.createContext("/graphql") { exchange ->
            val request = JSONObject(exchange.requestBody.bufferedReader().readText())
            requests.add(request)
            val variables = request.getJSONObject("variables")
            val data = when (request.getString("operationName")) {
                "RemoteConfig" -> JSONObject().put("remoteConfig", remoteConfig)
                "Ad" -> JSONObject().put("ad", ads[variables.getString("unitId")] ?: JSONObject.NULL)
                else -> JSONObject().put("track", true)
            }
            val body = JSONObject().put("data", data).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
