/*
 * Turns the observed owner's lifecycle callbacks into global markers: create, start, stop and
 * destroy each hand a job to GlobalServices.globalLaunch that records the matching GlobalMarker.
 * Marking is delegated to the supplied MarkerScope, which decides where the markers go.
 */
package com.obnerex.community.activity

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope

class BackgroundForegroundObserver(
    markerScope: MarkerScope<GlobalMarker>,
) :
    DefaultLifecycleObserver,
    MarkerScope<GlobalMarker> by markerScope {

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        GlobalServices.globalLaunch {
            mark(GlobalMarker.MainCreated)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        GlobalServices.globalLaunch {
            mark(GlobalMarker.MainBackgrounded)
        }
    }

    /**
     * Foregrounded is tied to onStart rather than onResume, so it pairs with the Backgrounded mark
     * sent from onStop.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        GlobalServices.globalLaunch {
            mark(GlobalMarker.MainForegrounded)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        GlobalServices.globalLaunch {
            mark(GlobalMarker.MainDestroyed)
        }
    }

}
