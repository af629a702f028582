/*
 * Singleton that forwards every location match to GlobalServices.matchLocationManager, reading
 * that manager again on each call.
 */
package com.obnerex.community.uri

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.managers.MatchLocationManager
import com.salesforce.androidsdk.util.AuthConfigUtil

object MatchLocation2 : MatchLocationManager {

    override fun matchLocation(uri: String, authConfig: AuthConfigUtil.MyDomainAuthConfig?): Location2 =
        GlobalServices.matchLocationManager.matchLocation(uri, authConfig)
}
