/*
 * Shows the SDK's developer actions as a bottom drawer menu over the host activity.
 */
package com.obnerex.community.activity

import com.obnerex.community.activity.ui.bottomdrawer.BottomDrawerMenuFragment
import com.obnerex.community.activity.ui.bottomdrawer.ListedMenuItems
import com.obnerex.community.activity.ui.setVisibility
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.sdk.toMenuItemsWithIcons
import com.salesforce.androidsdk.app.SalesforceSDKManager

internal suspend fun showDevActionsMenu(host: CommunitiesWebviewActivity) {
    // Reading the lazy value creates the dev action manager on first use.
    val devActionManager = GlobalServices.lazyDevActionManager.value

    val menuDevActions = devActionManager.getDevActions(
        host,
        LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>()
    )

    // The callback given to getInstance hides the host's floating action menu, and the fragment's
    // simple class name serves as its tag in the support fragment manager.
    BottomDrawerMenuFragment.getInstance(ListedMenuItems(menuDevActions.toMenuItemsWithIcons())) { host.binding.fabMenu.setVisibility(false) }
        .show(host.supportFragmentManager, BottomDrawerMenuFragment::class.simpleName)
}
