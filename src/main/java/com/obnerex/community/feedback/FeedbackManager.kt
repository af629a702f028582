/*
 * Starts App Center crash and analytics reporting and hands user feedback to an email app.
 * registerForCrashes runs on the app scope's coroutine context and installs a listener that
 * attaches locally collected logs to crash reports. sendFeedback first uploads logs, then builds a
 * pre-filled feedback intent from the upload result and the current user and launches it. Both
 * paths record progress through the delegated marker scope.
 */
package com.obnerex.community.feedback

import android.app.Application
import android.content.ActivityNotFoundException
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport
import com.obnerex.community.R
import com.obnerex.community.app.toast
import com.obnerex.community.data.Logger
import com.obnerex.community.feedbackui.model.Issue
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.service.CommunityUserManager
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import kotlinx.coroutines.withContext

/**
 * A class to manage feedback functionality.
 */
class FeedbackManager(
        private val application: Application,
        private val facade: AndroidFacade3,
        private val userManager: CommunityUserManager,
        private val logger: Logger,
        private val logUploader: AppCenterLogUploader,
        private val localLogConsumer: LocalLogConsumer,
        markerScope: MarkerScope<GlobalMarker>
) : MarkerScope<GlobalMarker> by markerScope {

    /**
     * Initialize the AppCenter library for crash logging.
     */
    suspend fun registerForCrashes() {
        withContext(AppScope.coroutineContext) {
            val appSecret = facade.features.crashes.appCenter?.appSecret?.toString()
            // Crash reports go where the log uploads go.
            facade.features.crashes.appCenter?.logUrl?.let { AppCenter.setLogUrl(it) }
            AppCenter.start(application, appSecret, Analytics::class.java, Crashes::class.java)
            // Attach the locally collected logs to crash reports
            Crashes.setListener(object : AbstractCrashesListener() {
                // Called for each crash report; every report gets exactly one attachment, taken
                // from the local log consumer at that moment, whatever the report contains.
                override fun getErrorAttachments(report: ErrorReport): Iterable<ErrorAttachmentLog> =
                        listOf(localLogConsumer.getErrorAttachment())
            })
            mark(GlobalMarker.FeedbackRegisteredAppCenter)
            logger.i("AppCenter registered")
        }
    }

    /**
     * Returns true when an email activity was started and false when none was found; the nullable
     * issues and text are passed to the feedback builder as they are.
     */
    suspend fun sendFeedback(issues: Set<Issue?>?, freeFormFeedback: String?, hasOptedInToContact: Boolean): Boolean {
        try {
            // Only ActivityNotFoundException is caught below, so any other exception from the
            // upload or intent building reaches the caller and no marker is recorded.
            val uploadResult = logUploader.upload()
            val feedback = PrePopulatedFeedback(
                application,
                "feedback@example.com",
                userManager.user,
                issues,
                freeFormFeedback,
                hasOptedInToContact,
                uploadResult
            )
            logger.i("Starting an activity to email feedback.")
            application.startActivity(feedback.toIntent())
            mark(GlobalMarker.FeedbackOpenedExternalApp)
            return true
        } catch (e: ActivityNotFoundException) {
            toast(R.string.feedback_no_email_client_found)
        }
        // Reached only when no activity could handle the intent, after the user has seen the
        // toast; the failure is marked with an empty block.
        markError(GlobalMarker.FeedbackOpenedExternalApp) { }
        return false
    }

}
