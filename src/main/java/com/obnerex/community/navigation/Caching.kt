/*
 * Announces that the native navigation cache was cleared by marking that event on a marker scope,
 * the global one unless another is passed.
 */
package com.obnerex.community.navigation

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope

suspend fun clearNativeNavigationCache(
    markerScope: MarkerScope<GlobalMarker> = GlobalServices.markerScope
) {
    markerScope.mark(GlobalMarker.NativeNavigationCacheCleared)
}
