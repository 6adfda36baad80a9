package banner

import io.adrop.ads.banner.AdropBanner
import java.lang.ref.WeakReference

/**
 * Held by the banner's tracker, the value of a weak map keyed by the banner's host, so the
 * banner is held weakly: a strong one would keep the key, and so the entry, alive.
 */
class BannerViewHolder(banner: AdropBanner) {
    private val bannerRef = WeakReference(banner)
    val banner: AdropBanner? get() = bannerRef.get()
}
