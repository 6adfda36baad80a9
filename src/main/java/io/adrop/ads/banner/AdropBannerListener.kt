/*
 * Callbacks an AdropBanner makes when an ad loads, fails or is clicked.
 */
package io.adrop.ads.banner

import io.adrop.ads.model.AdropErrorCode

interface AdropBannerListener {
    fun onAdReceived(banner: AdropBanner)
    fun onAdFailedToReceive(banner: AdropBanner, errorCode: AdropErrorCode)
    fun onAdClicked(banner: AdropBanner)
}
