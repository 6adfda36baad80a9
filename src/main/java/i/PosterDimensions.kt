package i

/**
 * Size of the blank default video poster.
 */
internal object PosterDimensions {
    @JvmField
    val posterWidth: Lazy<Int> = lazyOf(1)
    @JvmField
    val posterHeight: Lazy<Int> = lazyOf(1)
}
