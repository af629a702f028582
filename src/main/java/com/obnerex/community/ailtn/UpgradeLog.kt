/*
 * Collects the upgrade flow in the global scope and logs each pair. The flow replays its last
 * value, so an upgrade emitted before this call is still logged.
 */
package com.obnerex.community.ailtn

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.UpgradeManager
import kotlinx.coroutines.flow.onEach

/** Logs every version upgrade the manager detects, for the app's lifetime. */
fun UpgradeManager.logForever() {
    GlobalServices.globalCollect(upgradeSharedFlow.onEach { (old, new) ->
        GlobalServices.logger.i("The app was upgraded from version $old to $new.")
    })
}
