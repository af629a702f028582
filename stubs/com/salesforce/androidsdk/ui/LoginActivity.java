// Stand-in for the Salesforce Mobile SDK's LoginActivity (sign-in is not rebuilt): takes a login
// server and a user name, asks the server for that user's tokens, stores the account the SDK
// stand-in hands out, and finishes.
package com.salesforce.androidsdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import com.obnerex.community.R;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.config.LoginServerManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sf__login);
        LoginServerManager.LoginServer server = SalesforceSDKManager.getInstance().getLoginServerManager().getSelectedLoginServer();
        String loginUrl = getIntent().getStringExtra("loginUrl");
        ((EditText) findViewById(R.id.sf__login_server)).setText(loginUrl != null ? loginUrl : server != null ? server.url : "");
        findViewById(R.id.sf__login_button).setOnClickListener(v -> {
            String loginServer = ((EditText) findViewById(R.id.sf__login_server)).getText().toString().replaceAll("/+$", "");
            String username = ((EditText) findViewById(R.id.sf__username)).getText().toString();
            new Thread(() -> login(loginServer, username)).start();
        });
    }

    private void login(String loginServer, String username) {
        // The SDK's LoginActivity signs in through the server's login page in a web view; here a
        // token request is posted with only the grant type and user name, while Salesforce's
        // username-password flow also takes the password and the app's client credentials.
        Request request = new Request.Builder().url(loginServer + "/services/oauth2/token")
                .post(new FormBody.Builder().add("grant_type", "password").add("username", username).build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IllegalStateException("Sign-in refused (" + response.code() + ")");
            JSONObject json = new JSONObject(response.body().string());
            Bundle bundle = new Bundle();
            bundle.putString(UserAccount.AUTH_TOKEN, json.getString("access_token"));
            bundle.putString(UserAccount.REFRESH_TOKEN, json.getString("refresh_token"));
            bundle.putString(UserAccount.LOGIN_SERVER, loginServer);
            bundle.putString(UserAccount.INSTANCE_SERVER, json.getString("instance_url"));
            bundle.putString(UserAccount.USER_ID, json.getString("user_id"));
            bundle.putString(UserAccount.ORG_ID, json.getString("org_id"));
            bundle.putString(UserAccount.USERNAME, username);
            bundle.putString(UserAccount.COMMUNITY_ID, json.optString("community_id", null));
            UserAccount account = new UserAccount(bundle);
            Map<String, String> attributes = new HashMap<>();
            JSONObject custom = json.optJSONObject("custom_attributes");
            for (Iterator<String> keys = custom == null ? null : custom.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                attributes.put(key, custom.getString(key));
            }
            SalesforceSDKManager.getInstance().getUserAccountManager().setCurrentUser(account);
            SalesforceSDKManager.getInstance().getAdminSettingsManager().setPrefs(attributes, account);
            runOnUiThread(() -> {
                setResult(RESULT_OK);
                finish();
            });
        } catch (Exception e) {
            runOnUiThread(() -> ((TextView) findViewById(R.id.sf__login_error)).setText(e.getMessage()));
        }
    }
}
