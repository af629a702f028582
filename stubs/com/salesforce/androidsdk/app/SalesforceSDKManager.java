// Stand-in for the Salesforce Mobile SDK's SalesforceSDKManager: the SDK singleton holding the
// account, client and login-server managers, logout and the developer menu.
package com.salesforce.androidsdk.app;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.salesforce.androidsdk.config.LoginServerManager;
import com.salesforce.androidsdk.push.PushNotificationInterface;
import com.salesforce.androidsdk.rest.ClientManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SalesforceSDKManager {
    public static final String LOGOUT_COMPLETE_INTENT_ACTION = "com.salesforce.LOGOUT_COMPLETE";
    protected static SalesforceSDKManager INSTANCE;

    private final Context context;
    private final Class<? extends Activity> loginActivity;
    private UserAccountManager userAccountManager;
    private ClientManager clientManager;
    private LoginServerManager loginServerManager;
    private AdminSettingsManager adminSettingsManager;
    private boolean browserLoginEnabled;
    private boolean loggingOut;
    private String ailtnAppName;
    private PushNotificationInterface pushNotificationReceiver;

    public interface DevActionHandler {
        void onSelected();
    }

    protected SalesforceSDKManager(Context context, Class<? extends Activity> mainActivity,
                                   Class<? extends Activity> loginActivity) {
        this.context = context.getApplicationContext();
        this.loginActivity = loginActivity;
    }

    public static SalesforceSDKManager getInstance() {
        // This gives null until a manager is made, whereas the SDK's getInstance throws and tells
        // the app to call init first.
        return INSTANCE;
    }

    protected void initNative(Context context, Class<? extends Activity> mainActivity,
                              Class<? extends Activity> loginActivity) {
        userAccountManager = new UserAccountManager(this.context);
        clientManager = new ClientManager(this);
        adminSettingsManager = new AdminSettingsManager(this.context);
    }

    public Context getContext() {
        return context;
    }

    public void setBrowserLoginEnabled(boolean enabled) {
        browserLoginEnabled = enabled;
    }

    public boolean isBrowserLoginEnabled() {
        return browserLoginEnabled;
    }

    public void setAiltnAppName(String name) {
        ailtnAppName = name;
    }

    public String getAiltnAppName() {
        return ailtnAppName;
    }

    /** The receiver that PushMessageService hands each push message's data to. */
    public void setPushNotificationReceiver(PushNotificationInterface receiver) {
        pushNotificationReceiver = receiver;
    }

    public PushNotificationInterface getPushNotificationReceiver() {
        return pushNotificationReceiver;
    }

    public void setViewNavigationVisibility(Activity activity) {
    }

    public ClientManager getClientManager() {
        return clientManager;
    }

    public UserAccountManager getUserAccountManager() {
        return userAccountManager;
    }

    public AdminSettingsManager getAdminSettingsManager() {
        return adminSettingsManager;
    }

    public LoginServerManager getLoginServerManager() {
        if (loginServerManager == null) loginServerManager = new LoginServerManager(context);
        return loginServerManager;
    }

    public Class<? extends Activity> getLoginActivityClass() {
        return loginActivity;
    }

    public boolean isLoggingOut() {
        return loggingOut;
    }

    public void logout(Activity frontActivity) {
        logout(null, frontActivity, true);
    }

    public void logout(Account account, Activity frontActivity) {
        logout(account, frontActivity, true);
    }

    public void logout(Activity frontActivity, boolean showLoginPage) {
        logout(null, frontActivity, showLoginPage);
    }

    /** Forgets the signed-in account, then tells the app and optionally shows the login screen. */
    public void logout(Account account, Activity frontActivity, boolean showLoginPage) {
        // Only local state is cleared here; the SDK's logout also revokes the refresh token on the
        // server and removes the account from Android's account manager.
        loggingOut = true;
        UserAccount user = userAccountManager.getCurrentUser();
        if (user != null) adminSettingsManager.setPrefs(null, user);
        userAccountManager.setCurrentUser(null);
        loggingOut = false;
        context.sendBroadcast(new Intent(LOGOUT_COMPLETE_INTENT_ACTION).setPackage(context.getPackageName()));
        if (showLoginPage) {
            context.startActivity(new Intent(context, loginActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtras(getLoginOptions().asBundle()));
        }
    }

    public boolean isDevSupportEnabled() {
        // This is fixed at false in the stub, while the SDK enables dev support by default in
        // debuggable builds.
        return false;
    }

    public LinkedHashMap<String, DevActionHandler> getDevActions(Activity frontActivity) {
        // This is always empty here, whereas the SDK returns its developer menu entries, such as
        // showing dev info and logging out.
        return new LinkedHashMap<>();
    }

    public List<String> getDevSupportInfos() {
        return new ArrayList<>(Arrays.asList("SDK", "stand-in", "User agent", getUserAgent()));
    }

    public ClientManager.LoginOptions getLoginOptions() {
        return getLoginOptions(null, null);
    }

    public ClientManager.LoginOptions getLoginOptions(String jwt, String url) {
        LoginServerManager.LoginServer server = getLoginServerManager().getSelectedLoginServer();
        return new ClientManager.LoginOptions(url == null || url.isEmpty() ? (server == null ? null : server.url) : url, jwt);
    }

    protected String provideAppName() {
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }

    /** A random id made once per installation. */
    public String getDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences("sf_device", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }

    public String getUserAgent() {
        return "SalesforceMobileSDK-stand-in android/" + Build.VERSION.RELEASE + " (" + Build.MODEL + ") " + provideAppName();
    }

    /** Connected-app settings per user, stored when the user signs in. */
    public static class AdminSettingsManager {
        private final Context context;

        AdminSettingsManager(Context context) {
            this.context = context;
        }

        private SharedPreferences prefs(UserAccount account) {
            return context.getSharedPreferences("sf_admin_" + account.getUserId(), Context.MODE_PRIVATE);
        }

        @SuppressWarnings("unchecked")
        public Map<String, String> getPrefs(UserAccount account) {
            return (Map<String, String>) prefs(account).getAll();
        }

        public void setPrefs(Map<String, String> values, UserAccount account) {
            SharedPreferences.Editor editor = prefs(account).edit().clear();
            if (values != null) for (Map.Entry<String, String> e : values.entrySet()) editor.putString(e.getKey(), e.getValue());
            editor.apply();
        }
    }
}
