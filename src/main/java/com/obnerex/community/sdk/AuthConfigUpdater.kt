/*
 * Holds the current My Domain auth config as a state flow and fetches a new one on request.
 */
package com.obnerex.community.sdk

import com.salesforce.androidsdk.util.AuthConfigUtil
import kotlinx.coroutines.flow.StateFlow

interface AuthConfigUpdater {
    val authConfig: StateFlow<AuthConfigUtil.MyDomainAuthConfig?>
    suspend fun update(): AuthConfigUtil.MyDomainAuthConfig
}
