// Stand-in for the SFMC SDK's push module interface and its ready listener.
package com.salesforce.marketingcloud.sfmcsdk.modules.push

import com.salesforce.marketingcloud.messages.RegionMessageManager
import com.salesforce.marketingcloud.messages.push.PushMessageManager

interface PushModuleInterface {
    val pushMessageManager: PushMessageManager
    val regionMessageManager: RegionMessageManager
}

interface PushModuleReadyListener {
    fun ready(module: PushModuleInterface)
}
