/*
 * Turns the SDK's token refresh into a yes-or-no result, so callers need not handle network
 * failures themselves.
 */
package com.obnerex.community.service

import com.salesforce.androidsdk.app.SalesforceSDKManager
import java.io.IOException

/**
 * Gets a new access token for the signed-in user from the login server.
 */
class TokenRefreshServiceImpl(private val sdkManager: SalesforceSDKManager) {
    /**
     * @return false when no user is signed in or the login server could not refresh the token.
     */
    fun refreshToken(): Boolean {
        val account = sdkManager.userAccountManager.currentUser ?: return false
        // Only an IOException from the refresh becomes false; any other exception thrown by it
        // reaches the caller.
        return try {
            sdkManager.clientManager.peekRestClient(account).refreshAccessToken()
            true
        } catch (e: IOException) {
            false
        }
    }
}
