// Stand-in for the Marketing Cloud SDK's MarketingCloudConfig: the push app settings that
// SFMCSdk.configure sets the push module up with.
package com.salesforce.marketingcloud

import android.content.Context
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions

class MarketingCloudConfig private constructor(val context: Context, builder: Builder) {
    val applicationId = builder.applicationId
    val accessToken = builder.accessToken
    val marketingCloudServerUrl = builder.marketingCloudServerUrl
    val mid = builder.mid
    val delayRegistrationUntilContactKeyIsSet = builder.delayRegistrationUntilContactKeyIsSet
    val analyticsEnabled = builder.analyticsEnabled
    val geofencingEnabled = builder.geofencingEnabled
    val notificationCustomizationOptions = builder.notificationCustomizationOptions

    class Builder internal constructor() {
        internal var applicationId: String? = null
        internal var accessToken: String? = null
        internal var marketingCloudServerUrl: String? = null
        internal var mid: String? = null
        internal var delayRegistrationUntilContactKeyIsSet = false
        internal var analyticsEnabled = false
        internal var geofencingEnabled = false
        internal var notificationCustomizationOptions: NotificationCustomizationOptions? = null

        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setAccessToken(value: String) = apply { accessToken = value }
        fun setMarketingCloudServerUrl(value: String) = apply { marketingCloudServerUrl = value }
        fun setMid(value: String) = apply { mid = value }
        fun setDelayRegistrationUntilContactKeyIsSet(value: Boolean) = apply { delayRegistrationUntilContactKeyIsSet = value }
        fun setAnalyticsEnabled(value: Boolean) = apply { analyticsEnabled = value }
        fun setGeofencingEnabled(value: Boolean) = apply { geofencingEnabled = value }
        fun setNotificationCustomizationOptions(value: NotificationCustomizationOptions) =
            apply { notificationCustomizationOptions = value }

        fun build(context: Context) = MarketingCloudConfig(context.applicationContext, this)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
