/*
 * Creates a VersionUpdateManager for a given lifecycle observer, exposing only the interface.
 */
package com.obnerex.community.update

import androidx.lifecycle.LifecycleEventObserver

/**
 * VersionUpdateService provides the VersionUpdateManager
 */
interface VersionUpdateService {
    fun getVersionUpdateManager(lifecycleEventObserver: LifecycleEventObserver): VersionUpdateManager
}
