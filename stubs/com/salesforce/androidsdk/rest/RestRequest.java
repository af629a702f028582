// Stand-in for the Salesforce Mobile SDK's RestRequest: method, path relative to the instance URL,
// body and headers of a REST call, with the factories the app uses.
package com.salesforce.androidsdk.rest;

import android.text.TextUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONObject;

public class RestRequest {
    public enum RestMethod { GET, POST, PUT, DELETE, HEAD, PATCH }

    private final RestMethod method;
    private final String path;
    private final RequestBody requestBody;
    private final Map<String, String> additionalHttpHeaders;

    public RestRequest(RestMethod method, String path) {
        this(method, path, null, null);
    }

    public RestRequest(RestMethod method, String path, RequestBody requestBody, Map<String, String> additionalHttpHeaders) {
        this.method = method;
        this.path = path;
        this.requestBody = requestBody;
        this.additionalHttpHeaders = additionalHttpHeaders;
    }

    public RestMethod getMethod() { return method; }
    public String getPath() { return path; }
    public RequestBody getRequestBody() { return requestBody; }
    public Map<String, String> getAdditionalHttpHeaders() { return additionalHttpHeaders; }

    public static RestRequest getRequestForRetrieve(String apiVersion, String objectType, String objectId, List<String> fieldList) {
        String path = "/services/data/" + apiVersion + "/sobjects/" + objectType + "/" + objectId;
        if (fieldList != null && !fieldList.isEmpty()) path += "?fields=" + TextUtils.join(",", fieldList);
        return new RestRequest(RestMethod.GET, path);
    }

    public static RestRequest getRequestForNotification(String apiVersion, String notificationId) {
        return new RestRequest(RestMethod.GET, "/services/data/" + apiVersion + "/connect/notifications/" + notificationId);
    }

    public static RestRequest getRequestForNotificationUpdate(String apiVersion, String notificationId, Boolean read, Boolean seen) {
        Map<String, Object> fields = new HashMap<>();
        if (read != null) fields.put("read", read);
        if (seen != null) fields.put("seen", seen);
        RequestBody body = RequestBody.create(new JSONObject(fields).toString(), MediaType.get("application/json; charset=utf-8"));
        return new RestRequest(RestMethod.PATCH, "/services/data/" + apiVersion + "/connect/notifications/" + notificationId, body, null);
    }
}
