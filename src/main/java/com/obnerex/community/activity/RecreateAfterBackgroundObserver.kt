package com.obnerex.community.activity

import androidx.lifecycle.LifecycleOwner

/**
 * Finishes and recreates the given activity when it returns after a long time in the background.
 */
class RecreateAfterBackgroundObserver(
    private val activity: CommunitiesWebviewActivity
) : BgTimerObserver() {

    /**
     * Reset the stop time when the owner is created.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        stopTimeMs = 0
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // 2 * 60 * 60 * 1000 = 7,200,000 ms; exactly two hours already triggers it.
        if (timeInBackgroundMs >= 2 * 60 * 60 * 1000L) // 2 hours
            activity.finishAndRecreate()
    }

    /**
     * Reset the stop time when the owner is destroyed.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        stopTimeMs = 0
    }
}
