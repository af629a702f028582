/*
 * Gives the main screen's splash its timing, its error ordering and the actions it runs. The show
 * functions switch the view model's experience, and the retry actions restart the activity.
 * awaitRestart waits on the problem bar before it reloads.
 */
package com.obnerex.community.activity

import com.obnerex.community.activity.model.Experience
import com.obnerex.community.errorcheck.UxCheckSnackbar
import com.obnerex.community.splash.AnchoredSnackbar
import com.obnerex.community.splash.Stage
import com.obnerex.community.splash.Timing
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/**
 * Loading phases at 3, 6, 10, 15 and 20 seconds; loading times out after 30 seconds.
 */
val SPLASH_TIMING = Timing(3000, 3000, 4000, 5000, 5000, 10000)

internal val communitySplashShownConfig: InstrumentationEventBuilder.() -> Unit = SplashEventMarker

/** Thrown by the stage handler to run the splash stages again. */
internal class ShouldRetryException : Exception()

/** Thrown by the stage handler to stop handling splash stages. */
internal class StopStagesException : Exception()

internal fun showSplash(activity: CommunitiesWebviewActivity) {
    activity.viewModel.experience.value = Experience.Splash
}

internal fun showContent(activity: CommunitiesWebviewActivity) {
    activity.viewModel.experience.value = Experience.SplashDismissed
}

internal fun showInvalidWebKit(activity: CommunitiesWebviewActivity) {
    activity.viewModel.experience.value = Experience.InvalidWebkit
}

/**
 * Loading and precheck failures both restart with RestartActivityRetry, while a network failure
 * uses RestartActivityReload.
 */
internal fun retryLoadingAction(activity: CommunitiesWebviewActivity): () -> Unit = RestartActivityRetry(activity)

internal fun networkRetryAction(activity: CommunitiesWebviewActivity): () -> Unit = RestartActivityReload(activity)

internal fun retryPrecheckAction(activity: CommunitiesWebviewActivity): () -> Unit = RestartActivityRetry(activity)

internal fun hideLoadingAction(anchoredBar: AnchoredSnackbar, stage: Stage): () -> Unit = UpdateSnackbarText(anchoredBar, stage)

/**
 * Shows the problem until the user closes it, then loads the community again.
 */
internal suspend fun awaitRestart(uxCheckBar: UxCheckSnackbar, activity: CommunitiesWebviewActivity) {
    // Each step suspends until the one before it is done, so the reload starts only after the user
    // has closed the bar.
    uxCheckBar.awaitShow()
    uxCheckBar.awaitDismiss()
    activity.reloadCommunity()
}

/** Errors from the mildest to the gravest. */
private val Stage.Error.rank: Int
    get() = when (this) {
        // A higher rank is graver. The when has no else, so a new Stage.Error kind needs a rank
        // here before the code compiles.
        Stage.Error.LoadingTimedOut -> 0
        Stage.Error.NetworkConnectivityLost -> 1
        Stage.Error.SurfaceApiDisabled -> 2
        is Stage.Error.TestConnectionError -> 3
        // Example: PrecheckFailed (4) against TestConnectionError (3) gives 4.compareTo(3) = 1, so
        // the precheck failure counts as graver. Against null the result is always 1.
        Stage.Error.PrecheckFailed -> 4
        is Stage.Error.WebkitVersionTooLow -> 5
    }

/** Any error is graver than none. */
internal operator fun Stage.Error.compareTo(other: Stage.Error?): Int = if (other == null) 1 else rank.compareTo(other.rank)

/** Errors that a community that loaded after all makes moot. */
internal fun Stage.Error.isDismissableByJavaScriptCallback() =
    this == Stage.Error.LoadingTimedOut || this == Stage.Error.NetworkConnectivityLost
