/*
 * Supplies the library version as a fixed string when invoked.
 */
package version

object VersionProvider : () -> String {
    override fun invoke() = "0.2.1"
}
