/*
 * Runs the scheduled Chatter job. When the user is logged in, the job broadcasts the refresh
 * request to this app's own package, then returns at once.
 */
package com.obnerex.community.app

import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import com.obnerex.community.activity.ACTION_REFRESH_NOTIFICATION_BELL
import com.obnerex.community.model.User

/** Gives the Chatter workers the application whose native managed plugins they serve. */
class SFNativeManagedPluginHelper(val application: Application)

/** The Chatter worker: while a user is logged in, asks the main screen to refresh its bell. */
class ChatterWorker : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        if (GlobalServices.userManager.user is User.LoggedIn) {
            sendBroadcast(Intent(ACTION_REFRESH_NOTIFICATION_BELL).setPackage(packageName))
        }
        // False means the work finished inside onStartJob, so jobFinished is never needed.
        return false
    }

    /**
     * False asks JobScheduler not to reschedule a stopped job.
     */
    override fun onStopJob(params: JobParameters?): Boolean = false
}

internal const val CHATTER_JOB_ID = 1001
