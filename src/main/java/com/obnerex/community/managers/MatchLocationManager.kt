/*
 * Classifies a URL as a Location2, given a My Domain auth config that may be null.
 */
package com.obnerex.community.managers

import com.obnerex.community.uri.Location2
import com.salesforce.androidsdk.util.AuthConfigUtil

interface MatchLocationManager {
    fun matchLocation(uri: String, authConfig: AuthConfigUtil.MyDomainAuthConfig?): Location2
}
