/*
 * Drives AdropBanner against a local test server. Each test initializes the library, loads banners
 * and polls with idleUntil until listener calls, web view content or recorded server events
 * appear. The recorder listener appends each callback to calls, so the assertions check the exact
 * order of outcomes, while server.events and server.variables show what the banner sent. A server
 * starts for each test instance and is stopped by the After method.
 */
package io.adrop.ads.banner

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import di.ServiceLocator
import io.adrop.ads.Adrop
import io.adrop.ads.R
import io.adrop.ads.model.AdropErrorCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.CREATIVE
import testing.TEMPLATE
import testing.idleUntil
import testing.startServer
import webchrome.AdWebViewClient
import java.lang.ref.WeakReference
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdropBannerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A field initializer, so each test gets its own server, because JUnit creates a new instance
     * for every test.
     */
    private val server = startServer()
    private val calls = mutableListOf<String>()
    private val recorder = object : AdropBannerListener {
        override fun onAdReceived(banner: AdropBanner) { calls += "received" }
        override fun onAdFailedToReceive(banner: AdropBanner, errorCode: AdropErrorCode) { calls += errorCode.name }
        override fun onAdClicked(banner: AdropBanner) { calls += "clicked" }
    }

    @After
    fun stopServer() = server.stop()

    /**
     * This waits for the first config fetch, so a later load sees the served template and
     * placeholder.
     */
    private fun initialize(production: Boolean = false) {
        Adrop.initialize(app, production)
        idleUntil { ServiceLocator.get().adConfig.lastFetchTime > 0 }
    }

    private fun banner(unitId: String, context: android.content.Context = app) =
        AdropBanner(context, unitId).apply { listener = recorder }

    /**
     * Waits until one more callback of any kind arrives, so this helper works for loads that fail
     * as well as loads that succeed.
     */
    private fun loaded(unitId: String, context: android.content.Context = app) = banner(unitId, context).apply {
        val heard = calls.size
        load()
        idleUntil { calls.size > heard }
    }

    /**
     * Recorded track calls whose event name matches; for example, events("AD_CLICK") keeps only
     * click reports.
     */
    private fun events(event: String) = server.events.filter { it.getString("event") == event }

    @Test
    fun bannerFromXmlShowsTheCreativeInTheTemplate() {
        initialize()
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adrop_unit_id, "unit-1").build()
        val banner = AdropBanner(app, attrs).apply { listener = recorder }
        banner.load()
        idleUntil { shadowOf(banner.host).lastLoadDataWithBaseURL != null }

        assertEquals(listOf("received"), calls)
        // The served TEMPLATE with [[AD]] replaced by the creative: the banner puts the creative
        // in place of the served placeholder.
        assertEquals(TEMPLATE.replace("[[AD]]", CREATIVE), shadowOf(banner.host).lastLoadDataWithBaseURL.data)
        idleUntil { events("AD_TRY").isNotEmpty() }
        // Only one RemoteConfig call is recorded, so a load soon after initialize does not fetch
        // the config again.
        assertEquals(1, server.variables("RemoteConfig").size)
    }

    @Test
    fun configOlderThanThirtyMinutesIsFetchedAgain() {
        initialize()
        // The stamp is moved back 31 minutes, past the thirty-minute age named by the test, so the
        // next load must fetch the config again.
        ServiceLocator.get().adConfig.lastFetchTime = System.currentTimeMillis() - 31 * 60 * 1000
        loaded("unit-1")
        idleUntil { server.variables("RemoteConfig").size == 2 }
    }

    @Test
    fun loadFailuresReportTheirErrorCodes() {
        // Each step adds exactly one error code, in the order of the codes list: a load before
        // initialize, an empty unit id, the unit unknown-unit, a load after re-initializing with
        // production set, and a load after the server has stopped.
        banner("unit-1").load()
        initialize()
        banner("").load()
        loaded("unknown-unit")
        Adrop.initialize(app, production = true)
        banner("unit-1").load()
        server.stop()
        Adrop.initialize(app, production = false)
        loaded("unit-1")
        val codes = listOf("INITIALIZE", "INVALID_UNIT", "AD_NO_FILL", "AD_INACTIVE", "NETWORK")
        assertEquals(codes.map { "ERROR_CODE_$it" }, calls)
    }

    @Test
    fun impressionIsTrackedOnceWhenOverHalfIsVisible() {
        initialize()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val visible = loaded("unit-1", activity)
        val halfHidden = loaded("unit-2", activity)
        activity.setContentView(FrameLayout(activity).apply {
            // The visible banner lies fully on screen at top 150. The other starts at -50, so only
            // 50 of its 100 pixels show, which is not over half.
            addView(visible, FrameLayout.LayoutParams(200, 100).apply { topMargin = 150 })
            addView(halfHidden, FrameLayout.LayoutParams(200, 100).apply { topMargin = -50 })
        })
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric's WebView keeps no frame from layout, so the banners' web views get theirs here.
        for (banner in listOf(visible, halfHidden)) banner.host.apply { right = 200; bottom = 100 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        idleUntil { events("AD_IMPR").isNotEmpty() }
        // The extra idle and the real sleep give a repeated impression time to be recorded, so the
        // single ad-1 entry proves the impression was tracked once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(200)
        assertEquals(listOf("ad-1"), events("AD_IMPR").map { it.getString("id") })
    }

    @Test
    fun clickTracksReportsAndOpensTheLink() {
        initialize()
        val banner = loaded("unit-1")
        idleUntil { shadowOf(banner.host).webViewClient != null }
        val client = shadowOf(banner.host).webViewClient as AdWebViewClient
        // The client override is called directly, as a page navigation would call it. clicked is
        // already in calls without idling, while AD_CLICK is polled for because it is tracked on
        // the background executor.
        @Suppress("DEPRECATION")
        client.shouldOverrideUrlLoading(banner.host, "https://advertiser.example")

        assertEquals(listOf("received", "clicked"), calls)
        idleUntil { events("AD_CLICK").isNotEmpty() }
        val click = events("AD_CLICK").single()
        assertEquals("ad-1", click.getString("id"))
        assertEquals("unit-1", click.getString("unitId"))
        // The link opens through an ACTION_VIEW intent started on the banner's context, which here
        // is the application.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://advertiser.example", opened.dataString)
    }

    @Test
    fun adCachedOnConfigurationChangeAnswersTheNextLoadForThreeSeconds() {
        initialize()
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        controller.get().setContentView(loaded("unit-1", controller.get()))
        // recreate destroys and rebuilds the activity as a configuration change does; calls is
        // cleared so that only the next load's callback is checked.
        controller.recreate()
        calls.clear()

        val cached = loaded("unit-1", controller.get())
        assertEquals(listOf("received"), calls)
        // Still only one Ad request, so the cached ad answered this load with the same page.
        assertEquals(1, server.variables("Ad").size)
        assertEquals(TEMPLATE.replace("[[AD]]", CREATIVE), shadowOf(cached.host).lastLoadDataWithBaseURL?.data)
        // Sleeping past three seconds lets the cached ad expire, so the next load goes to the
        // server again.
        Thread.sleep(3200)
        shadowOf(Looper.getMainLooper()).idle()
        loaded("unit-1", controller.get())
        idleUntil { server.variables("Ad").size == 2 }
    }

    @Test
    fun destroyedBannerHearsNothingMore() {
        initialize()
        val banner = banner("unit-1")
        banner.load()
        // destroy runs before the answer arrives. The Ad request still reaches the server, but no
        // callback fires and the banner ends with no child views.
        banner.destroy()
        idleUntil { server.variables("Ad").isNotEmpty() }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), calls)
        assertEquals(0, banner.childCount)

        // A banner destroyed on screen leaves no visibility check behind in its window.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val shown = loaded("unit-2", activity)
        activity.setContentView(shown)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shown.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Dispatching pre-draw and global layout runs any observer still registered.
        // nextScheduledTaskTime is Duration.ZERO only when nothing is queued on the main looper.
        activity.window.decorView.viewTreeObserver.run { dispatchOnPreDraw(); dispatchOnGlobalLayout() }
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun bannerDroppedWithoutDestroyIsCollected() {
        initialize()
        // The test holds the banner only weakly. Up to 50 collections with 20 ms pauses, about one
        // second, must free it, so the library may keep no strong reference once the banner is
        // unreachable.
        val dropped = WeakReference(banner("unit-1"))
        repeat(50) { if (dropped.get() != null) { System.gc(); Thread.sleep(20) } }
        assertNull(dropped.get())
    }
}
