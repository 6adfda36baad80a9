package model

/**
 * Ad format values as the ad server sends them.
 */
object AdFormat {
    const val NULL = 0
    const val BANNER = 1
}
