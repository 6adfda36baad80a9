/*
 * Returns the fixed platform name "android" every time it is invoked.
 */
package i

internal object PlatformProvider : () -> String? {
    override fun invoke(): String {
        return "android"
    }
}
