/*
 * Routes Cordova's auth requests through the shared user manager. Authenticate either starts the
 * login activity when no user is logged in or returns the stored JSON credentials. Credential
 * queries return those credentials directly. Logout runs in the background.
 */
package com.obnerex.community.sdk

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.AuthState
import com.obnerex.community.scopes.BackgroundScope
import com.salesforce.androidsdk.phonegap.plugin.SalesforceOAuthPlugin
import kotlinx.coroutines.launch
import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult

class CommunityOAuthPlugin : SalesforceOAuthPlugin() {

    override fun authenticate(callbackContext: CallbackContext?) {
        if (GlobalServices.userManager.authState == AuthState.NotLoggedIn) {
            GlobalServices.logger.i("Cordova has asked to log in - starting the login activity.")
            GlobalServices.userManager.login(cordova.activity)
        } else {
            GlobalServices.logger.i("Providing credentials for logged in user")
            // Missing credentials are reported as an error, even when the state is not
            // NotLoggedIn.
            GlobalServices.userManager.jsonCredentials?.let {
                callbackContext?.success(it)
            } ?: callbackContext?.error("Never authenticated.")
        }
        // A NO_RESULT with keepCallback set is sent on both branches, so the callback stays open,
        // including after the login activity is launched.
        callbackContext?.sendPluginResult(PluginResult(PluginResult.Status.NO_RESULT).apply { keepCallback = true })
    }

    override fun getAuthCredentials(callbackContext: CallbackContext?) {
        GlobalServices.logger.i("Cordova has asked for auth credentials.")
        GlobalServices.userManager.jsonCredentials?.let {
            callbackContext?.success(it)
        } ?: callbackContext?.error("Never authenticated.")
    }

    override fun logoutCurrentUser(callbackContext: CallbackContext?) {
        GlobalServices.logger.i("Cordova has asked to log out.")
        // Logout runs asynchronously on the background scope. Success is reported at once, before
        // logout has finished.
        BackgroundScope.launch { GlobalServices.userManager.logout(cordova.activity) }
        callbackContext?.success()
    }
}
