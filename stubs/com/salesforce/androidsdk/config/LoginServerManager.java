// Stand-in for the Salesforce Mobile SDK's LoginServerManager: the selected login server.
package com.salesforce.androidsdk.config;

import android.content.Context;

public class LoginServerManager {
    private volatile LoginServer selected;

    public LoginServerManager(Context context) {
    }

    public static class LoginServer {
        public final String name;
        public final String url;

        public LoginServer(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    public synchronized void reset() {
        // This leaves no server selected, unlike the SDK, where reset falls back to the default
        // login server.
        selected = null;
    }

    /** Adds the server and selects it. */
    public synchronized void addCustomLoginServer(String name, String url) {
        selected = new LoginServer(name, url);
    }

    public LoginServer getSelectedLoginServer() {
        return selected;
    }
}
