package di

import android.util.LruCache
import app.graphql.AdResult
import kotlinx.coroutines.delay

object AdCache {
    private val loadedFlags = HashMap<String, Boolean>()
    private val adCache = LruCache<String, AdResult>(5)
    private val expiryTokens = HashMap<String, Any>()

    fun isUnitLoaded(unitId: String): Boolean {
        // Both checks are needed. The LRU cache of five can evict an entry while its flag stays
        // set.
        return loadedFlags[unitId] == true && adCache[unitId] != null
    }

    fun getAd(unitId: String): AdResult? = adCache[unitId]

    fun putAd(unitId: String, ad: AdResult?) {
        // A unit that already has a flag is not overwritten, so only one expiry timer runs per
        // cached ad.
        if (ad == null || loadedFlags[unitId] == true) return
        loadedFlags[unitId] = true
        adCache.put(unitId, ad)
        val token = Any().also { expiryTokens[unitId] = it }
        // Cached ads expire after three seconds
        ServiceLocator.get().backgroundExecutor.execute {
            delay(3000L)
            // Removal is posted to the main thread, so the maps are changed from the same thread
            // that reads them. Only this put expires: the unit may have been used and cached again
            // meanwhile.
            ServiceLocator.get().mainExecutor.execute { if (expiryTokens[unitId] === token) removeAd(unitId) }
        }
    }

    fun removeAd(unitId: String) {
        loadedFlags.remove(unitId)
        adCache.remove(unitId)
        expiryTokens.remove(unitId)
    }
}
