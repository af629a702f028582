// Stand-in for the Salesforce Mobile SDK's hybrid web view engine (com.salesforce.androidsdk.phonegap.ui.SalesforceWebViewEngine):
// a Cordova SystemWebViewEngine over a SalesforceWebView.
package com.salesforce.androidsdk.phonegap.ui;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewEngine;

public class SalesforceWebViewEngine extends SystemWebViewEngine {

    public SalesforceWebViewEngine(SalesforceWebView webView) {
        super(webView);
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, Client client,
                     CordovaResourceApi resourceApi, PluginManager pluginManager,
                     NativeToJsMessageQueue nativeToJsMessageQueue) {
        super.init(parentWebView, cordova, client, resourceApi, pluginManager, nativeToJsMessageQueue);
        ((SalesforceWebView) webView).setWebViewClient(this);
    }

    /** The Cordova interface given to init, null before it. */
    public CordovaInterface getCordovaInterface() {
        return cordova;
    }
}
