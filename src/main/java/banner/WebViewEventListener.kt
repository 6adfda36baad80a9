package banner

import android.content.Intent
import android.net.Uri
import di.ServiceLocator
import model.AdEvent

/**
 * A link clicked in the banner: the click is tracked and reported, and the link opens outside.
 */
class WebViewEventListener(private val bannerView: AdropWebBannerView) {

    fun onLinkClicked(url: String) {
        val serviceLocator = ServiceLocator.get()
        bannerView.adData?.let { ad ->
            val task = AdropWebBannerView.TrackAdClickTask(serviceLocator, ad, bannerView)
            serviceLocator.backgroundExecutor.execute { task() }
        }
        bannerView.postEvent(AdEvent.AD_CLICK, null)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        bannerView.context.startActivity(intent)
    }
}
