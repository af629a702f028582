/*
 * Supplies update gate flags and grace days as state flows, and records dialog-shown times.
 */
package com.obnerex.community.update

import kotlinx.coroutines.flow.StateFlow

interface UpdateInfoProvider {
    val graceTimeForUpdateInDays: StateFlow<Int>
    val shouldShowUpdateDialog: StateFlow<Boolean>
    val isForceAppUpdateEnabled: StateFlow<Boolean>
    fun updateDialogShownTimeStamp()
}
