// Stand-in for the Salesforce Mobile SDK's LoginServerManager: the login servers the user can sign
// in to and the selected one.
package com.salesforce.androidsdk.config;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class LoginServerManager {
    private final List<LoginServer> servers = new ArrayList<>();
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
        servers.clear();
        selected = null;
    }

    /** Adds the server and selects it. */
    public synchronized void addCustomLoginServer(String name, String url) {
        selected = new LoginServer(name, url);
        servers.add(selected);
    }

    public LoginServer getSelectedLoginServer() {
        return selected;
    }
}
