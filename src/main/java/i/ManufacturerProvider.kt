/*
 * Returns the device manufacturer reported by Build when invoked.
 */
package i

import android.os.Build

internal object ManufacturerProvider : () -> String? {
    override fun invoke(): String? {
        return Build.MANUFACTURER
    }
}
