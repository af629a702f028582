/*
 * Subclasses gain a background timer that stamps stopTimeMs with the current time on each stop,
 * through BgTimerImpl's GlobalData-backed property.
 */
package com.obnerex.community.activity

import androidx.datastore.core.DataStore
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.datastore.globalData
import com.obnerex.community.proto.GlobalData

abstract class BgTimerObserver(
    data: DataStore<GlobalData> = GlobalServices.application.globalData,
) :
    DefaultLifecycleObserver,
    BgTimer by BgTimerImpl(data) {

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        // Each stop overwrites the previous stamp, so the background time counts from the most
        // recent stop.
        stopTimeMs = GlobalServices.nowInMs
    }

}
