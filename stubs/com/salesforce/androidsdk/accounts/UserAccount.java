// Stand-in for the Salesforce Mobile SDK's UserAccount: the signed-in user's ids, tokens and
// servers, carried in a Bundle.
package com.salesforce.androidsdk.accounts;

import android.os.Bundle;

public class UserAccount {
    public static final String AUTH_TOKEN = "authToken";
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String LOGIN_SERVER = "loginServer";
    public static final String INSTANCE_SERVER = "instanceServer";
    public static final String USER_ID = "userId";
    public static final String ORG_ID = "orgId";
    public static final String USERNAME = "username";
    public static final String COMMUNITY_ID = "communityId";
    static final String[] KEYS = {AUTH_TOKEN, REFRESH_TOKEN, LOGIN_SERVER, INSTANCE_SERVER, USER_ID, ORG_ID, USERNAME, COMMUNITY_ID};

    private final Bundle bundle;

    public UserAccount(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    public Bundle toBundle() {
        return new Bundle(bundle);
    }

    public String getAuthToken() { return bundle.getString(AUTH_TOKEN); }
    public String getRefreshToken() { return bundle.getString(REFRESH_TOKEN); }
    public String getLoginServer() { return bundle.getString(LOGIN_SERVER); }
    public String getInstanceServer() { return bundle.getString(INSTANCE_SERVER); }
    public String getUserId() { return bundle.getString(USER_ID); }
    public String getOrgId() { return bundle.getString(ORG_ID); }
    public String getUsername() { return bundle.getString(USERNAME); }
    public String getCommunityId() { return bundle.getString(COMMUNITY_ID); }

    /** Org, user and community ids joined, to keep one user's files apart from another's. */
    public String getCommunityLevelFilenameSuffix() {
        String suffix = "_" + getOrgId() + "_" + getUserId();
        return getCommunityId() == null ? suffix : suffix + "_" + getCommunityId();
    }

    public String getCommunityLevelStoragePath(String communityId) {
        String path = getOrgId() + "/" + getUserId();
        return communityId == null ? path : path + "/" + communityId;
    }
}
