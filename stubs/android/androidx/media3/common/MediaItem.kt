// Stand-in for androidx.media3 (common), which no reachable registry serves: a media URI.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(val uri: Uri) {
    companion object {
        @JvmStatic
        fun fromUri(uri: String) = MediaItem(Uri.parse(uri))
    }
}
