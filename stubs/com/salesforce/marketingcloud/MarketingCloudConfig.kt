// Stand-in for the Marketing Cloud SDK's MarketingCloudConfig: the push app settings that
// SFMCSdk.configure sets the push module up with.
package com.salesforce.marketingcloud

import android.content.Context
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions

class MarketingCloudConfig private constructor(val context: Context, builder: Builder) {
    val applicationId = builder.applicationId
    val accessToken = builder.accessToken
    val marketingCloudServerUrl = builder.marketingCloudServerUrl
    val geofencingEnabled = builder.geofencingEnabled
    val notificationCustomizationOptions = builder.notificationCustomizationOptions

    class Builder internal constructor() {
        internal var applicationId: String? = null
        internal var accessToken: String? = null
        internal var marketingCloudServerUrl: String? = null
        internal var geofencingEnabled = false
        internal var notificationCustomizationOptions: NotificationCustomizationOptions? = null

        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setAccessToken(value: String) = apply { accessToken = value }
        fun setMarketingCloudServerUrl(value: String) = apply { marketingCloudServerUrl = value }
        // The MID, delayed registration and analytics serve no push module feature here.
        fun setMid(value: String) = this
        fun setDelayRegistrationUntilContactKeyIsSet(value: Boolean) = this
        fun setAnalyticsEnabled(value: Boolean) = this
        fun setGeofencingEnabled(value: Boolean) = apply { geofencingEnabled = value }
        fun setNotificationCustomizationOptions(value: NotificationCustomizationOptions) =
            apply { notificationCustomizationOptions = value }

        /**
         * Nothing is checked here, so a builder without an application id, access token or server
         * URL still builds, while the Marketing Cloud SDK's build refuses such a config.
         */
        fun build(context: Context) = MarketingCloudConfig(context.applicationContext, this)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
