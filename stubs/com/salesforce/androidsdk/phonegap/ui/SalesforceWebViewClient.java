// Stand-in for the Salesforce Mobile SDK's hybrid web view client (com.salesforce.androidsdk.phonegap.ui.SalesforceWebViewClient):
// Cordova's SystemWebViewClient for a SalesforceWebViewEngine.
package com.salesforce.androidsdk.phonegap.ui;

import org.apache.cordova.engine.SystemWebViewClient;

public class SalesforceWebViewClient extends SystemWebViewClient {

    public SalesforceWebViewClient(SalesforceWebViewEngine parentEngine) {
        super(parentEngine);
    }
}
