// Stand-in for the Marketing Cloud SDK's region message manager: geofence messages are on when
// the config allows geofencing and the app holds the fine location permission.
package com.salesforce.marketingcloud.messages

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.salesforce.marketingcloud.MarketingCloudConfig

class RegionMessageManager internal constructor(private val config: MarketingCloudConfig) {
    var isGeofenceMessagingEnabled = false
        private set

    fun enableGeofenceMessaging(): Boolean {
        // Only sets the flag here; the SDK also starts monitoring geofence regions.
        isGeofenceMessagingEnabled = config.geofencingEnabled && ContextCompat.checkSelfPermission(
            config.context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        return isGeofenceMessagingEnabled
    }
}
