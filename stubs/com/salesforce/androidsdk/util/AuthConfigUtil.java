// Stand-in for the Salesforce Mobile SDK's AuthConfigUtil: fetches a My Domain's auth
// configuration (login page and single sign-on URLs) from its server.
package com.salesforce.androidsdk.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthConfigUtil {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static class MyDomainAuthConfig {
        private final String loginPageUrl;
        private final List<String> ssoUrls;

        MyDomainAuthConfig(String loginPageUrl, List<String> ssoUrls) {
            this.loginPageUrl = loginPageUrl;
            this.ssoUrls = ssoUrls;
        }

        public String getLoginPageUrl() { return loginPageUrl; }
        public List<String> getSsoUrls() { return ssoUrls; }
    }

    /** The configuration, or null when the server has none or cannot be reached. */
    public static MyDomainAuthConfig getMyDomainAuthConfig(String loginServer) {
        Request request = new Request.Builder().url(loginServer.replaceAll("/+$", "") + "/.well-known/auth-configuration").build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) return null;
            JSONObject json = new JSONObject(response.body().string());
            List<String> ssoUrls = new ArrayList<>();
            JSONArray array = json.optJSONArray("ssoUrls");
            for (int i = 0; array != null && i < array.length(); i++) ssoUrls.add(array.getString(i));
            return new MyDomainAuthConfig(json.optString("loginPageUrl", null), ssoUrls);
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
