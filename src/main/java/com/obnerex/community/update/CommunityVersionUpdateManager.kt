/*
 * Drives the Play in-app immediate update from a host activity and publishes each step as an
 * UpdateStatus in one state flow. checkForUpdate checks the two provider flags, asks
 * AppUpdateManager for update info, and hands an eligible update to triggerUpdateFlow.
 * triggerUpdateFlow picks a dismissible or non-dismissible dialog by how stale the installed
 * version is, and the dialog's positive button calls startUpdateFlow. The host must pass the
 * launched flow's result to onActivityResult, and can call checkIfAnUpdateNeedToResume to detect
 * an update already in progress.
 */
package com.obnerex.community.update

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.obnerex.community.compat.PackageManagerCompat
import com.obnerex.community.data.Logger
import com.obnerex.community.library.common.R
import com.obnerex.community.service.PlayPubVersionUpdateService
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.lifecycle.LifecycleEventObserver
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Handles update flow for the immediate update
 */
class CommunityVersionUpdateManager(
    private val appUpdateManager: AppUpdateManager,
    private val updateInfoProvider: UpdateInfoProvider,
    private val updateDialogHandler: AlertDialogHandler = AlertDialogHandlerImpl(),
    private val logger: Logger,
    lifecycleEventObserver: LifecycleEventObserver
) : VersionUpdateManager {

    /**
     * Starts as UNKNOWN and is overwritten by each step below; a failed info request also resets
     * it to UNKNOWN.
     */
    private val _status = MutableStateFlow(UpdateStatus.UNKNOWN)

    override val status: MutableStateFlow<UpdateStatus> = _status

    override fun checkForUpdate(activity: Activity) {
        // Both flags must be true to continue; if either is false, the check ends as SKIPPED
        // without querying Play.
        if (!updateInfoProvider.isForceAppUpdateEnabled.value ||
            !updateInfoProvider.shouldShowUpdateDialog.value
        ) {
            logger.i(
                "Skipped checking for app update, " +
                        "isForceAppUpdateEnabled: ${updateInfoProvider.isForceAppUpdateEnabled.value}, " +
                        "shouldShowUpdateDialog: ${updateInfoProvider.shouldShowUpdateDialog.value}"
            )
            _status.value = UpdateStatus.SKIPPED
            return
        }

        // The info request is asynchronous, so the status is set later inside one of these
        // listeners, not when this method returns.
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                when {
                    // All three must hold. For example, an update that is available and allows
                    // IMMEDIATE but is already DOWNLOADED falls to the else branch and reports
                    // NOT_AVAILABLE.
                    appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                            && appUpdateInfo.installStatus() != InstallStatus.DOWNLOADED -> {
                        triggerUpdateFlow(activity, appUpdateInfo)
                    }

                    else -> {
                        logger.i(
                            "App update not triggered, " +
                                    "updateAvailability: ${appUpdateInfo.updateAvailability()}, " +
                                    "installStatus: ${appUpdateInfo.installStatus()}"
                        )
                        _status.value = UpdateStatus.NOT_AVAILABLE
                    }
                }
            }
            .addOnFailureListener {
                logger.e("Failed checking for app update with exception: $it")
                _status.value = UpdateStatus.UNKNOWN
            }
    }

    override fun onActivityResult(activity: Activity, resultCode: Int) {
        when (resultCode) {
            // The activity is finished before the status is set, so CANCELLED is written after
            // finish has been requested.
            Activity.RESULT_CANCELED -> {
                logger.e("App update flow cancelled, resultCode: RESULT_CANCELED. Finishing the activity")
                // If user denies or cancels the update, the app will be closed.
                activity.finish()
                _status.value = UpdateStatus.CANCELLED
            }
            ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                logger.e(
                    "App update flow failed either during the user confirmation, " +
                            "the download, or the installation. " +
                            "resultCode: RESULT_IN_APP_UPDATE_FAILED"
                )
                _status.value = UpdateStatus.FAILED
            }
            else -> {
                // Any code other than the two above, including RESULT_OK, is treated as success,
                // storing the timestamp before reporting DOWNLOADED.
                logger.i("App update succeeded")
                updateInfoProvider.updateDialogShownTimeStamp()
                _status.value = UpdateStatus.DOWNLOADED
            }
        }
    }

    /**
     * Skips the provider flags and the dialogs and starts the immediate flow with freshly fetched
     * info; with no failure listener, a failed fetch leaves the status unchanged.
     */
    override fun requestUpdate(activity: Activity) {
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            startUpdateFlow(activity, appUpdateInfo)
        }
    }

    /**
     * Bridges the Play task to a coroutine: exactly one listener resumes the continuation,
     * returning true only for an update already in progress and false on failure or any other
     * state.
     */
    override suspend fun checkIfAnUpdateNeedToResume(): Boolean = suspendCoroutine { continuation ->
        var isAnUpdateNeedToResumeFlow = false
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() ==
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            ) {
                // If an in-app update is already running, resume the update.
                _status.value = UpdateStatus.RESUMED
                isAnUpdateNeedToResumeFlow = true
            } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                // A finished download still returns false, but reports DOWNLOADED so observers can
                // react.
                _status.value = UpdateStatus.DOWNLOADED
            }
            continuation.resume(isAnUpdateNeedToResumeFlow)
        }.addOnFailureListener { continuation.resume(false) }
    }

    private fun triggerUpdateFlow(
        activity: Activity,
        appUpdateInfo: AppUpdateInfo
    ) {
        // Null is read as being on the latest version, so the else branch shows no dialog and
        // stores no timestamp.
        val daysSinceLastUpdateAvailable = appUpdateInfo.clientVersionStalenessDays()

        if (daysSinceLastUpdateAvailable != null) {
            logger.i("App is not on the latest version, daysSinceLastUpdateAvailable: $daysSinceLastUpdateAvailable")
            // The grace bound is inclusive: with a grace of 7 days, staleness 7 shows the
            // dismissible dialog and staleness 8 the non-dismissible one.
            if (daysSinceLastUpdateAvailable <= updateInfoProvider.graceTimeForUpdateInDays.value) {
                showDismissibleUpdateDialog(activity, appUpdateInfo)
            } else {
                showNonDismissibleUpdateDialog(activity, appUpdateInfo)
            }

            // Recorded as soon as either dialog is shown, before the user responds.
            updateInfoProvider.updateDialogShownTimeStamp()
        } else {
            logger.i(
                "App is possibly on the latest version, currentAppVersion: " +
                        PackageManagerCompat.from(PlayPubVersionUpdateService.context)
                            .getPackageInfo(PlayPubVersionUpdateService.context.packageName, 0).versionName
            )
            // Do nothing if the app is already on the latest version.
            _status.value = UpdateStatus.ON_LATEST_VERSION
        }
    }

    private fun showDismissibleUpdateDialog(
        activity: Activity,
        appUpdateInfo: AppUpdateInfo
    ) {
        updateDialogHandler.show(
            context = activity,
            data = DialogData(
                dialogTitle = R.string.dismissible_app_update_dialog_title,
                message = R.string.dismissible_app_update_dialog_message,
                positiveButtonText = R.string.dismissible_app_update_positive_button_text,
                negativeButtonText = R.string.dismissible_app_update_negative_button_text
            ),
            positiveClickListener = { dialogInterface, _ ->
                dialogInterface.dismiss()
                startUpdateFlow(activity, appUpdateInfo)
            },
            negativeClickListener = { dialogInterface, _ ->
                dialogInterface.dismiss()
                _status.value = UpdateStatus.DEFERRED
            }
        )
        // Set right after show returns; a later button press replaces it with STARTED or DEFERRED.
        _status.value = UpdateStatus.DISMISSIBLE_DIALOG_SHOWN
    }

    private fun showNonDismissibleUpdateDialog(
        activity: Activity,
        appUpdateInfo: AppUpdateInfo
    ) {
        // With no negative button and isCancellable false, the only action offered starts the
        // update flow, and unlike the dismissible dialog this listener does not dismiss the dialog
        // itself.
        updateDialogHandler.show(
            context = activity,
            data = DialogData(
                dialogTitle = R.string.non_dismissible_app_update_dialog_title,
                message = R.string.non_dismissible_app_update_dialog_message,
                positiveButtonText = R.string.non_dismissible_app_update_positive_button_text,
                isCancellable = false
            ),
            positiveClickListener = { _, _ ->
                startUpdateFlow(activity, appUpdateInfo)
            }
        )
        _status.value = UpdateStatus.NON_DISMISSIBLE_DIALOG_SHOWN
    }

    private fun startUpdateFlow(
        activity: Activity,
        appUpdateInfo: AppUpdateInfo
    ) {
        // The shared request code lets the host route the result to onActivityResult; STARTED is
        // written right after the launch call, before any result arrives.
        appUpdateManager.startUpdateFlowForResult(
            appUpdateInfo,
            AppUpdateType.IMMEDIATE,
            activity,
            VersionUpdateManager.APP_UPDATE_REQUEST_CODE_IMMEDIATE
        )
        _status.value = UpdateStatus.STARTED
    }
}
