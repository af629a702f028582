// Stand-in for the Marketing Cloud SDK's push module (MarketingCloudSdk): its push and region
// message managers, handed out once SFMCSdk has been configured.
package com.salesforce.marketingcloud

import com.salesforce.marketingcloud.messages.RegionMessageManager
import com.salesforce.marketingcloud.messages.push.PushMessageManager
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface

class MarketingCloudSdk internal constructor(config: MarketingCloudConfig) : PushModuleInterface {
    override val pushMessageManager = PushMessageManager(config)
    override val regionMessageManager = RegionMessageManager(config)

    companion object {
        /** Calls back with the push module once SFMCSdk is configured, at once if it already is. */
        @JvmStatic
        fun requestSdk(callback: (MarketingCloudSdk) -> Unit) = SFMCSdk.requestSdk { callback(it.pushModule) }
    }
}
