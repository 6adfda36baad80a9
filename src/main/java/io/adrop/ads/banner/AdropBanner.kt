/*
 * Wraps an AdropWebBannerView in a FrameLayout it fills, and ties that view to a shared visibility
 * tracker. Both constructors go through setup, which creates the web view, reuses or registers a
 * ViewTreeObserverListener for it in the ServiceLocator registry under its lock, and points the
 * tracker's bannerHolder at this banner. load forwards to the web view unless the unit ID is
 * empty; destroy detaches the tracker, destroys the web view and removes the children.
 */
package io.adrop.ads.banner

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import di.ServiceLocator
import banner.AdropWebBannerView
import banner.BannerViewHolder
import i.ViewTreeObserverListener
import io.adrop.ads.R
import io.adrop.ads.model.AdropErrorCode
import model.AdFormat
import m.AdUnit
import java.lang.ref.WeakReference

/**
 * Developer-facing banner API.
 */
class AdropBanner : FrameLayout {
    private lateinit var adUnit: AdUnit
    lateinit var host: AdropWebBannerView
    var listener: AdropBannerListener? = null

    /**
     * Setting builds a new banner-format AdUnit rather than changing the old one.
     */
    var unitId: String
        get() = adUnit.unitId
        set(value) {
            adUnit = AdUnit(value, AdFormat.BANNER)
        }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.adrop_banner, 0, 0)
        // A missing attribute becomes an empty ID, which load then reports as
        // ERROR_CODE_INVALID_UNIT.
        val unitId = ta.getString(R.styleable.adrop_banner_adrop_unit_id) ?: ""
        ta.recycle()
        setup(context, unitId, attrs)
    }

    constructor(context: Context, unitId: String) : super(context) {
        setup(context, unitId, null)
    }

    /**
     * Requests a new ad.
     */
    fun load() {
        if (adUnit.unitId.isEmpty()) {
            listener?.onAdFailedToReceive(this, AdropErrorCode.ERROR_CODE_INVALID_UNIT)
        } else {
            host.load()
        }
    }

    fun destroy() {
        val registry = ServiceLocator.get().viewTrackerRegistry
        val tracker = registry.viewTrackers[host]

        // With the holder cleared, later checks skip impressions even if the tracker keeps
        // polling.
        tracker?.bannerHolder = null
        host.viewTreeObserver.run {
            removeOnPreDrawListener(tracker)
            removeOnGlobalLayoutListener(tracker)
        }
        host.destroy()

        removeAllViews()
    }

    override fun onDetachedFromWindow() {
        (context as? Activity)?.let {
            // The web view caches its ad only when the activity is changing configuration, such as
            // on rotation.
            if (it.isChangingConfigurations) {
                host.cacheAd()
            }
        }

        super.onDetachedFromWindow()
    }

    fun setup(context: Context, unitId: String, attrs: AttributeSet?) {
        this.unitId = unitId
        this.host = AdropWebBannerView(context, attrs, WeakReference(this))

        val registry = ServiceLocator.get().viewTrackerRegistry
        val tracker = synchronized(registry.lock) {
            registry.viewTrackers[host]
                ?: ViewTreeObserverListener(WeakReference(host), registry.uiThreadExecutor).also {
                    registry.viewTrackers[host] = it
                }
        }

        tracker.bannerHolder = BannerViewHolder(this)

        addView(host, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
