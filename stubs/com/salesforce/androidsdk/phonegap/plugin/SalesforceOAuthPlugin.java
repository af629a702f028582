// Stand-in for the Salesforce Mobile SDK's hybrid OAuth plugin (com.salesforce.androidsdk.phonegap.plugin.SalesforceOAuthPlugin):
// a Cordova plugin whose page actions go to authenticate, getAuthCredentials and logoutCurrentUser.
package com.salesforce.androidsdk.phonegap.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Abstract here, leaving the three actions to a subclass; the SDK's plugin is concrete and handles
 * them itself.
 */
public abstract class SalesforceOAuthPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        switch (action) {
            case "authenticate":
                authenticate(callbackContext);
                return true;
            case "getAuthCredentials":
                getAuthCredentials(callbackContext);
                return true;
            case "logoutCurrentUser":
                logoutCurrentUser(callbackContext);
                return true;
            default:
                return false;
        }
    }

    public abstract void authenticate(CallbackContext callbackContext);

    public abstract void getAuthCredentials(CallbackContext callbackContext);

    public abstract void logoutCurrentUser(CallbackContext callbackContext);
}
