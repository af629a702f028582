/*
 * Turns each emitted splash Stage into UI effects on the activity, the anchored loading snackbar
 * and the UX-check snackbar. The caller-owned Ref holds the most severe error handled so far.
 * Start clears it, each handled error overwrites it, and the JavaScript callback stage reads it to
 * decide whether to follow up with a success message. Several branches suspend through delay or
 * await calls, and some end by throwing ShouldRetryException or StopStagesException, which hands
 * control back to the caller.
 */
package com.obnerex.community.activity

import com.obnerex.community.R
import com.obnerex.community.errorcheck.UxCheckSnackbar
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.splash.AnchoredSnackbar
import com.obnerex.community.splash.Stage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Configure the splash screen and error UX UI based on the emitted stage.
 */
internal suspend fun handleSplashStage(
        stage: Stage,
        highestErrorSeen: Ref.ObjectRef<Stage.Error>,
        activity: CommunitiesWebviewActivity,
        anchoredBar: AnchoredSnackbar,
        uxCheckBar: UxCheckSnackbar,
) {
    when (stage) {
        // Clearing here means an error from an earlier run cannot block a lower-severity error in
        // this run at the comparison below.
        Stage.Start -> {
            // reset highest error level
            highestErrorSeen.element = null
        }
        Stage.Loading -> {
            activity.mark(GlobalMarker.CommunitySplashShown, communitySplashShownConfig)
            showSplash(activity)
        }
        // Phases 1 to 4 run the same three calls and differ only in the label resource.
        Stage.LoadingPhase1 -> {
            anchoredBar.updateText(R.string.splash_loading_label_delay_1)
            anchoredBar.showIfNotShown()
            anchoredBar.showLoadingIndicator()
        }
        Stage.LoadingPhase2 -> {
            anchoredBar.updateText(R.string.splash_loading_label_delay_2)
            anchoredBar.showIfNotShown()
            anchoredBar.showLoadingIndicator()
        }
        Stage.LoadingPhase3 -> {
            anchoredBar.updateText(R.string.splash_loading_label_delay_3)
            anchoredBar.showIfNotShown()
            anchoredBar.showLoadingIndicator()
        }
        Stage.LoadingPhase4 -> {
            anchoredBar.updateText(R.string.splash_loading_label_delay_4)
            anchoredBar.showIfNotShown()
            anchoredBar.showLoadingIndicator()
        }
        Stage.LastTryLoading -> {
            // Unlike the phases, no loading indicator is requested here; the bar offers a retry
            // button instead.
            anchoredBar.showActionButton(
                    btnTextId = R.string.splash_retry_button_title,
                    textId = R.string.splash_loading_label_delay_5,
                    onClick = retryLoadingAction(activity),
            )
            anchoredBar.showIfNotShown()
        }
        Stage.Success.JavaScriptCallbackInvoked -> {
            activity.mark(GlobalMarker.CommunityJavaScriptCallbackInvoked)
            anchoredBar.dismiss()
            activity.mark(GlobalMarker.CommunitySplashHidden)
            showContent(activity)
            // If no error was recorded, the safe call yields null, which is not true, so the
            // function returns after showing content with no success message.
            if (highestErrorSeen.element?.isDismissableByJavaScriptCallback() != true) return

            // The error snackbar is awaited away before it is switched to success mode, and the
            // 500 ms pause separates the two displays.
            uxCheckBar.awaitDismiss()
            delay(500)
            val message = activity.getString(R.string.ux_check_community_loaded)
            uxCheckBar.setModeSuccess(message)
            uxCheckBar.duration = 0
            uxCheckBar.awaitShow()
        }
        is Stage.Error -> {
            // only handle errors at least as high as the highest one seen so far
            if (stage >= highestErrorSeen.element) {
                // The error is recorded before dispatch, so it still counts for later stages and
                // the success check even when a branch below throws.
                highestErrorSeen.element = stage
                when (stage) {
                    // Content is revealed despite the timeout, and the exception is thrown only
                    // after awaitRestart resumes.
                    Stage.Error.LoadingTimedOut -> {
                        activity.markWarn(GlobalMarker.CommunitySplashHiddenViaTimeout)
                        anchoredBar.dismiss()
                        showContent(activity)
                        delay(1000)
                        val message = activity.getString(R.string.ux_problem_community_not_loaded)
                        uxCheckBar.setModeMessage(message)
                        awaitRestart(uxCheckBar, activity)
                        throw ShouldRetryException()
                    }
                    // This is the only error branch that neither suspends nor throws, so the
                    // caller carries on with later stages while the offline bar stays up.
                    Stage.Error.NetworkConnectivityLost -> {
                        showSplash(activity)
                        anchoredBar.showIfNotShown()
                        anchoredBar.showActionButton(
                                btnTextId = R.string.splash_retry_button_title,
                                textId = R.string.splash_device_offline,
                                onClick = networkRetryAction(activity),
                        )
                    }
                    Stage.Error.PrecheckFailed -> {
                        showSplash(activity)
                        anchoredBar.showIfNotShown()
                        anchoredBar.showActionButton(
                                btnTextId = R.string.splash_retry_button_title,
                                textId = R.string.splash_please_retry_label,
                                onClick = retryPrecheckAction(activity),
                        )
                        // The throw comes after the retry bar is shown, so the button stays on
                        // screen when stage handling stops.
                        throw StopStagesException()
                    }
                    is Stage.Error.WebkitVersionTooLow -> {
                        activity.markWarn(GlobalMarker.CommunityWebkitUpgradeShown)
                        anchoredBar.dismiss()
                        // The rejected version is stored in the view model before
                        // showInvalidWebKit runs.
                        activity.viewModel.invalidWebkitVersion.value = stage.invalidVersion
                        showInvalidWebKit(activity)
                        throw StopStagesException()
                    }
                    // Like the timeout, content appears with a problem message one second later,
                    // but no exception follows, so the function returns once the snackbar has been
                    // shown.
                    Stage.Error.SurfaceApiDisabled -> {
                        activity.markWarn(GlobalMarker.CommunitySplashHiddenSurfaceApiDisabled)
                        anchoredBar.dismiss()
                        showContent(activity)
                        delay(1000)
                        val message = activity.getString(R.string.ux_problem_api_access_disabled)
                        uxCheckBar.setModeMessage(message)
                        uxCheckBar.awaitShow()
                    }
                    is Stage.Error.TestConnectionError -> {
                        showSplash(activity)
                        anchoredBar.showIfNotShown()
                        // The hide block is built from this error instance, because
                        // TestConnectionError is matched as a type carrying its own data rather
                        // than as a single object.
                        anchoredBar.hideLoadingIndicator(
                                block = hideLoadingAction(anchoredBar, stage),
                        )
                        throw StopStagesException()
                    }
                }
            }
        }
    }
}
