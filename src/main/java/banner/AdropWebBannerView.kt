/*
 * A WebView that loads one banner ad for the unit id of its parent AdropBanner, which it holds
 * weakly, and reports the outcome to that banner's listener. load first reads the ad configuration
 * and tracks an attempt. It then either uses an ad that cacheAd stored in AdCache or fetches one
 * on the background executor. In both cases the creative is put into the configured HTML template
 * and loaded on the main thread. Every event goes through mainExecutor, so listener callbacks run
 * on the main thread. trackImpression reports each ad id at most once per view.
 */
package banner

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebViewClient
import app.graphql.AdResult
import config.InitializeTask
import di.AdCache
import di.ServiceLocator
import io.adrop.ads.Adrop
import io.adrop.ads.banner.AdropBanner
import io.adrop.ads.model.AdropErrorCode
import model.AdEvent
import model.AdFormat
import java.lang.ref.WeakReference
import webchrome.AdWebViewClient
import webchrome.BaseWebView
import webhost.WebViewHost

class AdropWebBannerView(
    context: Context,
    attrs: AttributeSet?,
    private val parentRef: WeakReference<AdropBanner>
) : BaseWebView(context, attrs) {
    /**
     * Set either from AdCache or from the background fetch task, so it can be written off the main
     * thread. cacheAd and trackImpression read it later.
     */
    internal var adData: AdResult? = null
    /**
     * Keyed by ad id. Once an id maps to true, further trackImpression calls for that ad send
     * nothing.
     */
    private val impressedAds = HashMap<String, Boolean>()

    /**
     * Becomes an empty string after the parent is garbage-collected or destroy clears the
     * reference. trackImpression then skips tracking.
     */
    private val unitId: String get() = parentRef.get()?.unitId ?: ""
    private val parentBanner: AdropBanner? get() = parentRef.get()

    override fun createHost(): WebViewHost = WebViewCallbackAdapter(this)

    fun load() {
        val serviceLocator = ServiceLocator.get()
        // Reading adConfig builds AdConfig lazily from the application, which must already be
        // assigned. Any exception here ends load with ERROR_CODE_INITIALIZE and no network call is
        // made.
        val testModeEnabled = try {
            serviceLocator.adConfig.testMode
        } catch (e: Exception) {
            postEvent(AdEvent.INVALID, AdropErrorCode.ERROR_CODE_INITIALIZE)
            return
        }
        serviceLocator.backgroundExecutor.execute {
            serviceLocator.networkClient.track(AdEvent.AD_TRY, "AD_TRY", unitId)
        }
        if (Adrop.isProduction && !testModeEnabled && !unitId.contains("PUBLIC_TEST_UNIT_ID")) {
            postEvent(AdEvent.INVALID, AdropErrorCode.ERROR_CODE_AD_INACTIVE)
            return
        }
        // The cached ad is removed right after it is read, so one cacheAd call feeds at most one
        // later load.
        if (AdCache.isUnitLoaded(unitId)) {
            adData = AdCache.getAd(unitId)
            AdCache.removeAd(unitId)
            postEvent(AdEvent.VALID, null)
            adData?.creative?.let { loadTemplate(it) }
            return
        }
        serviceLocator.backgroundExecutor.execute {
            // This runs on the background executor, so adData is assigned and the template is
            // loaded after load has already returned.
            val result = serviceLocator.networkClient.fetchAd(unitId)
            val errorCode = result.errorCode
            val ad = result.response?.data?.ad
            // An ad is valid only with a non-empty id and format BANNER. A missing format maps to
            // AdFormat.NULL.
            val valid = ad != null && !ad.id.isNullOrEmpty() && (ad.format ?: AdFormat.NULL) == AdFormat.BANNER
            adData = ad
            postEvent(if (valid) AdEvent.VALID else AdEvent.INVALID, errorCode)
            ad?.creative?.let { loadTemplate(it) }
        }
        // This is checked right after the fetch is queued and does not wait for it, so the refresh
        // only affects later loads.
        val adConfig = serviceLocator.adConfig
        // Refresh the configuration once it is older than 30 minutes
        if (System.currentTimeMillis() - adConfig.lastFetchTime >= 30 * 60 * 1000) {
            serviceLocator.backgroundExecutor.execute(InitializeTask(serviceLocator, adConfig))
        }
    }

    fun cacheAd() {
        AdCache.putAd(unitId, adData)
    }

    fun trackImpression() {
        val ad = adData
        val id = ad?.id
        // Tracking needs an ad with an id and a non-empty unit id. Marking the id before queuing
        // the request makes a second quick call see true and skip.
        if (ad != null && id != null && unitId.isNotEmpty() && impressedAds[id] != true) {
            impressedAds[id] = true
            val serviceLocator = ServiceLocator.get()
            serviceLocator.backgroundExecutor.execute {
                serviceLocator.networkClient.track(AdEvent.AD_IMPR, id, unitId)
            }
        }
    }

    /**
     * Once the reference is cleared, events still queued on the main thread find no parent banner,
     * and their listener calls do nothing.
     */
    override fun destroy() {
        parentRef.clear()
        super.destroy()
    }

    fun postEvent(event: AdEvent, errorCode: AdropErrorCode?) {
        ServiceLocator.get().mainExecutor.execute { dispatchEvent(event, this, errorCode) }
    }

    private fun loadTemplate(tag: String) {
        val client = AdWebViewClient().apply { listener = WebViewEventListener(this@AdropWebBannerView) }
        val config = ServiceLocator.get().adConfig
        // Every occurrence of the placeholder is replaced with the creative.
        val template = config.template.replace(config.placeholder, tag)
        ServiceLocator.get().mainExecutor.execute { loadHtmlContent(this, client, template) }
    }

    class TrackAdClickTask(
        private val serviceLocator: ServiceLocator,
        private val adData: AdResult,
        private val bannerView: AdropWebBannerView
    ) {
        /**
         * Being suspend, this can only be called from a coroutine. It tracks the click with the ad
         * id and the view's current unit id.
         */
        suspend operator fun invoke() {
            serviceLocator.networkClient.track(AdEvent.AD_CLICK, adData.id, bannerView.unitId)
        }
    }

    companion object {
        /**
         * Events other than VALID, INVALID and AD_CLICK are ignored. An INVALID with no error
         * code, such as a fetch that returned no ad and no errorCode, is reported as
         * ERROR_CODE_AD_NO_FILL.
         */
        private fun dispatchEvent(event: AdEvent, view: AdropWebBannerView, errorCode: AdropErrorCode?) {
            when (event) {
                AdEvent.VALID -> {
                    val parent = view.parentBanner
                    parent?.listener?.onAdReceived(parent)
                }
                AdEvent.INVALID -> {
                    val parent = view.parentBanner
                    parent?.listener?.onAdFailedToReceive(
                        parent,
                        errorCode ?: AdropErrorCode.ERROR_CODE_AD_NO_FILL
                    )
                }
                AdEvent.AD_CLICK -> {
                    val parent = view.parentBanner
                    parent?.listener?.onAdClicked(parent)
                }
                else -> Unit
            }
        }

        private fun loadHtmlContent(view: AdropWebBannerView, client: WebViewClient, tag: String) {
            // JavaScript is turned on before the client is set and the content is loaded, so
            // scripts in the creative run on the first load.
            view.settings.javaScriptEnabled = true
            view.setWebViewClient(client)
            view.loadDataWithBaseURL("https://banner-host.example", tag, "text/html", "UTF-8", "")
        }
    }
}
