/*
 * Returns the default zone's current UTC offset in seconds, e.g. 19800 for UTC+5:30.
 */
package i

import java.util.TimeZone

internal object TimeZoneOffsetProvider : () -> Int {
    override fun invoke(): Int {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000
    }
}
