@file:JvmName("DevActionManagerKt")

package com.obnerex.community.sdk

import com.obnerex.community.activity.ui.bottomdrawer.BottomDrawerMenuItem
import com.salesforce.androidsdk.app.SalesforceSDKManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Puts [action] under its title; tapping it runs [block] in [scope].
 */
fun addAction(
    actions: LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>,
    action: DevAction,
    scope: CoroutineScope,
    block: suspend () -> Unit
) {
    actions[action.title] = SalesforceSDKManager.DevActionHandler { scope.launch { block() } }
}

fun crashAppInBackground(): Nothing = throw RuntimeException("Crash app dev action")

/**
 * The menu rows for these actions, in order, each with the icon of the [DevAction] of its title.
 */
fun LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>.toMenuItemsWithIcons(): List<BottomDrawerMenuItem> =
    map { (title, handler) -> BottomDrawerMenuItem(DevAction.getWithIcon(title), handler) }
