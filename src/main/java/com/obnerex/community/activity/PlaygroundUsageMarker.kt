/*
 * Event decorator that records a playground usage snapshot for one site, SDK account and app user.
 */
package com.obnerex.community.activity

import com.obnerex.community.marker.IsCommunitySelectedUrlSource
import com.obnerex.community.marker.setPlaygroundUsageSnapshot
import com.obnerex.community.model.User
import com.obnerex.community.sites.Site
import com.meltafen.facade.extensions.toCommunity
import com.meltafen.facade.extensions.toLogin
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import java.net.URI

data class PlaygroundUsageMarker(
    private val community: Site,
    private val msdkUser: UserAccount,
    private val user: User,
) : (InstrumentationEventBuilder) -> Unit {
    override operator fun invoke(event: InstrumentationEventBuilder) {
        // The community and login URLs are both derived from the site URL, with hasSlashS passed
        // to each conversion, and a malformed URL makes the URI constructor throw. The source is
        // always LoadedFromStore, and the logged-in flag is true only for User.LoggedIn.
        event.setPlaygroundUsageSnapshot(
            URI(community.url).toCommunity(community.hasSlashS),
            URI(community.url).toLogin(community.hasSlashS),
            IsCommunitySelectedUrlSource.LoadedFromStore,
            msdkUser.orgId,
            user is User.LoggedIn
        )
    }
}
