package com.obnerex.community.activity

import androidx.datastore.core.DataStore

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.proto.GlobalData

/**
 * Example: stopped at 1000 ms, now 4500 ms, gives 3500 ms in background.
 */
class BgTimerImpl(
    data: DataStore<GlobalData>,
) :
    BgTimer {

    // A stop time of 0 means the app has not been stopped yet.
    override val timeInBackgroundMs: Long
        get() = if (stopTimeMs != 0L) GlobalServices.nowInMs - stopTimeMs else 0L

    override var stopTimeMs: Long by StopTimeMsProperty(data)

}
