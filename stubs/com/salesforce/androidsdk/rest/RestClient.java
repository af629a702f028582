// Stand-in for the Salesforce Mobile SDK's RestClient: builds requests against the account's
// instance URL and sends them with OkHttp under the bearer token, refreshing it once on a 401.
package com.salesforce.androidsdk.rest;

import android.os.Bundle;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
    private static final OkHttpClient BASE = new OkHttpClient();

    private UserAccount account;
    private final ClientInfo clientInfo;
    private final OkHttpClient okHttpClient;

    public RestClient(UserAccount account) {
        this.account = account;
        clientInfo = new ClientInfo(account);
        okHttpClient = BASE.newBuilder().addInterceptor(this::authorize).build();
    }

    private Response authorize(Interceptor.Chain chain) throws IOException {
        if (getAuthToken() == null) return chain.proceed(chain.request());
        Response response = chain.proceed(withToken(chain.request()));
        if (response.code() != 401 || account.getRefreshToken() == null) return response;
        response.close();
        refreshAccessToken();
        return chain.proceed(withToken(chain.request()));
    }

    private Request withToken(Request request) {
        return request.newBuilder().header("Authorization", "Bearer " + getAuthToken()).build();
    }

    /** Gets a new access token for the refresh token from the login server and stores it in the account. */
    public synchronized String refreshAccessToken() throws IOException {
        // Only the grant type and refresh token are posted here; the SDK's token refresh also
        // sends the app's OAuth client id.
        Request request = new Request.Builder().url(account.getLoginServer() + "/services/oauth2/token")
                .post(new FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", account.getRefreshToken()).build())
                .build();
        try (Response response = BASE.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new RefreshTokenRevokedException("Token refresh failed with " + response.code());
            Bundle bundle = account.toBundle();
            bundle.putString(UserAccount.AUTH_TOKEN, new JSONObject(response.body().string()).getString("access_token"));
            account = new UserAccount(bundle);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        SalesforceSDKManager.getInstance().getUserAccountManager().setCurrentUser(account);
        return getAuthToken();
    }

    public String getAuthToken() {
        return account.getAuthToken();
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public Request buildRequest(RestRequest restRequest) {
        Request.Builder builder = new Request.Builder()
                .url(clientInfo.resolveUrl(restRequest.getPath()).toString())
                .method(restRequest.getMethod().name(), restRequest.getRequestBody());
        Map<String, String> headers = restRequest.getAdditionalHttpHeaders();
        if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) builder.header(e.getKey(), e.getValue());
        if (getAuthToken() != null) builder.header("Authorization", "Bearer " + getAuthToken());
        return builder.build();
    }

    /** The credentials in the form the hybrid page's OAuth plugin hands out. */
    public JSONObject getJSONCredentials() {
        try {
            return new JSONObject()
                    .put("accessToken", getAuthToken())
                    .put("refreshToken", account.getRefreshToken())
                    .put("instanceUrl", clientInfo.getInstanceUrlAsString())
                    .put("loginUrl", account.getLoginServer())
                    .put("userId", account.getUserId())
                    .put("orgId", account.getOrgId())
                    .put("communityId", account.getCommunityId())
                    .put("userAgent", SalesforceSDKManager.getInstance().getUserAgent());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class ClientInfo {
        public final URI instanceUrl;
        public final String communityId;

        ClientInfo(UserAccount account) {
            String server = account.getInstanceServer();
            instanceUrl = server == null ? null : URI.create(server);
            communityId = account.getCommunityId();
        }

        public String getInstanceUrlAsString() {
            return instanceUrl == null ? null : instanceUrl.toString();
        }

        /** A full URL stays as it is; a path is put after the instance URL. */
        public URI resolveUrl(String path) {
            if (path.startsWith("http:") || path.startsWith("https:")) return URI.create(path);
            // A path always follows the instance URL here; the SDK's ClientInfo puts it after the
            // community URL when the account has one.
            return URI.create(getInstanceUrlAsString().replaceAll("/+$", "") + (path.startsWith("/") ? path : "/" + path));
        }
    }

    public static class RefreshTokenRevokedException extends IOException {
        public RefreshTokenRevokedException(String message) {
            super(message);
        }
    }
}
