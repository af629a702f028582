/*
 * Exposes an auth-config updater and turns its suspending update into a cold flow that runs update
 * again each time it is collected.
 */
package com.obnerex.community.sdk

import com.salesforce.androidsdk.util.AuthConfigUtil
import kotlinx.coroutines.flow.flow

interface AuthConfigService {
    val authConfigUpdater: AuthConfigUpdater
}

fun AuthConfigUpdater.updateFlow() = flow<AuthConfigUtil.MyDomainAuthConfig> {
    emit(update())
}
