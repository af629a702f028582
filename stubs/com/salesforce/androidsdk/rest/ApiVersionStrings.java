// Stand-in for the Salesforce Mobile SDK's ApiVersionStrings: the REST API version and paths.
package com.salesforce.androidsdk.rest;

import android.content.Context;

public class ApiVersionStrings {
    public static final String VERSION_NUMBER = "v55.0";

    public static String getVersionNumber(Context context) {
        return VERSION_NUMBER;
    }

    public static String getBaseSObjectPath() {
        return "/services/data/" + VERSION_NUMBER + "/sobjects/";
    }
}
