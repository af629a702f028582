// Stand-in for the SFMC SDK's module config: the push module's config that SFMCSdk.configure reads.
package com.salesforce.marketingcloud.sfmcsdk

import com.salesforce.marketingcloud.MarketingCloudConfig

class SFMCSdkModuleConfig private constructor(val pushModuleConfig: MarketingCloudConfig?) {
    class Builder {
        private var pushModuleConfig: MarketingCloudConfig? = null

        fun setPushModuleConfig(config: MarketingCloudConfig) {
            pushModuleConfig = config
        }

        fun build() = SFMCSdkModuleConfig(pushModuleConfig)
    }
}
