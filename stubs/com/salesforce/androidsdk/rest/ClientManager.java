// Stand-in for the Salesforce Mobile SDK's ClientManager: hands out REST clients for the signed-in
// account or for a guest, and the login options.
package com.salesforce.androidsdk.rest;

import android.os.Bundle;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.config.LoginServerManager;
import java.util.Map;

public class ClientManager {
    private final SalesforceSDKManager sdkManager;

    public ClientManager(SalesforceSDKManager sdkManager) {
        this.sdkManager = sdkManager;
    }

    /** A client for the account, which must be the signed-in one. */
    public RestClient peekRestClient(UserAccount account) {
        // Only the current user gets a client here; the SDK finds the account among all accounts
        // stored on the device and throws only when none matches.
        UserAccount current = sdkManager.getUserAccountManager().getCurrentUser();
        if (current == null || account == null || !current.getUserId().equals(account.getUserId())) {
            throw new AccountInfoNotFoundException("No stored account for this user");
        }
        return new RestClient(current);
    }

    /** A client without a token, against the selected login server. */
    public RestClient peekUnauthenticatedRestClient() {
        LoginServerManager.LoginServer server = sdkManager.getLoginServerManager().getSelectedLoginServer();
        Bundle bundle = new Bundle();
        if (server != null) {
            bundle.putString(UserAccount.INSTANCE_SERVER, server.url);
            bundle.putString(UserAccount.LOGIN_SERVER, server.url);
        }
        return new RestClient(new UserAccount(bundle));
    }

    public static class LoginOptions {
        public String loginUrl;
        public String jwt;
        public Map<String, String> additionalParameters;

        public LoginOptions(String loginUrl, String jwt) {
            this.loginUrl = loginUrl;
            this.jwt = jwt;
        }

        public Bundle asBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("loginUrl", loginUrl);
            bundle.putString("jwt", jwt);
            return bundle;
        }
    }

    public static class AccountInfoNotFoundException extends RuntimeException {
        public AccountInfoNotFoundException(String message) {
            super(message);
        }
    }
}
