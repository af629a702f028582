// Stand-in for the Salesforce Mobile SDK's PushMessaging: whether an account is registered for
// Salesforce push (without a push service nothing registers here).
package com.salesforce.androidsdk.push;

import android.content.Context;
import com.salesforce.androidsdk.accounts.UserAccount;

public class PushMessaging {
    public static boolean isRegistered(Context context, UserAccount account) {
        // Always false here; the SDK reports whether a push registration id is stored for the
        // account.
        return false;
    }
}
