package com.obnerex.community.activity

/** action asking the activity to refresh its notification bell **/
const val ACTION_REFRESH_NOTIFICATION_BELL = "com.salesforce.REFRESH_NOTIFICATION_BELL"

/** action asking for the web view to be reset if needed **/
const val ACTION_RESET_WEBVIEW_IF_NEEDED = "com.salesforce.ACTION_RESET_WEBVIEW_IF_NEEDED"
