/*
 * Reasons a banner load fails, passed to onAdFailedToReceive.
 */
package io.adrop.ads.model

enum class AdropErrorCode {
    ERROR_CODE_NETWORK,
    ERROR_CODE_INITIALIZE,
    ERROR_CODE_INVALID_UNIT,
    ERROR_CODE_AD_INACTIVE,
    ERROR_CODE_AD_NO_FILL,
}
