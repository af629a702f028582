package com.obnerex.community.activity.ui.bottomdrawer

import com.obnerex.community.sdk.DevAction
import com.salesforce.androidsdk.app.SalesforceSDKManager

/**
 * One row of the developer menu: the action (title and icon) and what tapping it runs.
 */
data class BottomDrawerMenuItem(val devAction: DevAction, val onClick: SalesforceSDKManager.DevActionHandler)
