/*
 * Returns the ID of the device's current default time zone.
 */
package i

import java.util.TimeZone

internal object TimeZoneIdProvider : () -> String? {
    override fun invoke(): String {
        return TimeZone.getDefault().id
    }
}
