// Stand-in for the Salesforce Mobile SDK's hybrid web view (com.salesforce.androidsdk.phonegap.ui.SalesforceWebView):
// a Cordova SystemWebView that takes its web view client from its engine.
package com.salesforce.androidsdk.phonegap.ui;

import android.content.Context;

import org.apache.cordova.engine.SystemWebView;

public class SalesforceWebView extends SystemWebView {

    public SalesforceWebView(Context context) {
        super(context);
    }

    /** Installs the hybrid web view client of [parentEngine]. */
    public void setWebViewClient(SalesforceWebViewEngine parentEngine) {
        setWebViewClient(new SalesforceWebViewClient(parentEngine));
    }
}
