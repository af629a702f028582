// Stand-in for the Salesforce Mobile SDK's UserAccountManager: keeps the one signed-in account in
// shared preferences.
package com.salesforce.androidsdk.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class UserAccountManager {
    private final SharedPreferences prefs;

    public UserAccountManager(Context context) {
        prefs = context.getSharedPreferences("sf_account", Context.MODE_PRIVATE);
    }

    /** The signed-in account, or null when nobody is signed in. */
    public UserAccount getCurrentUser() {
        if (!prefs.contains(UserAccount.USER_ID)) return null;
        Bundle bundle = new Bundle();
        for (String key : UserAccount.KEYS) bundle.putString(key, prefs.getString(key, null));
        return new UserAccount(bundle);
    }

    /** Stores the account as the signed-in one; null signs out. */
    public void setCurrentUser(UserAccount account) {
        SharedPreferences.Editor editor = prefs.edit().clear();
        if (account != null) for (String key : UserAccount.KEYS) editor.putString(key, account.toBundle().getString(key));
        editor.commit();
    }
}
