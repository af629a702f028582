/*
 * Unknown, Disabled and NotPresent carry nothing. The other states carry the configuration key
 * they apply to.
 */
package com.obnerex.community.app

/**
 * The state of the Marketing Cloud SDK as MarketingCloudManager reports it.
 */
sealed class Status {
    object Unknown : Status()
    object Disabled : Status()
    object NotPresent : Status()
    data class NotFound(val key: MarketingCloudKey) : Status()
    data class Enabled(val key: MarketingCloudKey) : Status()
    data class Ready(val key: MarketingCloudKey) : Status()
    data class DelayedRegistration(val key: MarketingCloudKey) : Status()
}
