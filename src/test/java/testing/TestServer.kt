package testing

import adserver.StandInAdServer
import android.os.Looper
import di.ServiceLocator
import network.AdEventRepository
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

const val TEMPLATE = "<html><body>[[AD]]<div>[[AD]]</div></body></html>"
const val CREATIVE = "<a href=\"https://advertiser.example\">one</a>"

/** A fresh library state and a started stand-in ad server that the library points at. */
fun startServer(): StandInAdServer {
    ServiceLocator.instance = null
    val config = JSONObject().put("template", TEMPLATE).put("placeholder", "[[AD]]").put("testMode", false)
    val server = StandInAdServer(config).start()
    server.registerAd("unit-1", "ad-1", CREATIVE)
    server.registerAd("unit-2", "ad-2", "<b>two</b>")
    System.setProperty(AdEventRepository.SERVER_URL_PROPERTY, server.url)
    return server
}

/** Runs the main looper until the condition holds, while background work goes on. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
