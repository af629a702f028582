// Stand-in for the Salesforce Mobile SDK's DeviceAppAttributes: the device and app facts sent
// with instrumentation events.
package com.salesforce.androidsdk.analytics.model;

import android.os.Build;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAppAttributes {
    private final String appName = SalesforceSDKManager.getInstance() == null ? null : SalesforceSDKManager.getInstance().getAiltnAppName();

    public String getOsName() { return "android"; }
    public String getOsVersion() { return Build.VERSION.RELEASE; }
    public String getDeviceModel() { return Build.MODEL; }

    /**
     * Only four facts go out here; the SDK's device attributes also carry the app version, SDK
     * version, device id and client id.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject().put("appName", appName).put("osName", getOsName())
                    .put("osVersion", getOsVersion()).put("deviceModel", getDeviceModel());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
