/*
 * Returns the Android release version string from Build when invoked.
 */
package i

import android.os.Build

internal object OsVersionProvider : () -> String? {
    override fun invoke(): String? {
        return Build.VERSION.RELEASE
    }
}
