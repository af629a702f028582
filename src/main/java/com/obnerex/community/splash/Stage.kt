package com.obnerex.community.splash

import com.obnerex.community.faultcheck.TestConnectionResult
import com.obnerex.community.webview.WebkitManager

/**
 * This is the state of the splash screen.
 *
 * The splash screen shows only one of the GUI states below.
 */
sealed class Stage {
    /**
     * Page has not started loading yet.
     */
    object Start : Stage()

    /**
     * Generic loading state
     */
    object Loading : Stage()

    /**
     * Loading community phase 1
     */
    object LoadingPhase1 : Stage()

    /**
     * Loading community phase 2
     */
    object LoadingPhase2 : Stage()

    /**
     * Loading community phase 3
     */
    object LoadingPhase3 : Stage()

    /**
     * Loading community phase 4
     */
    object LoadingPhase4 : Stage()

    /**
     * Last loading attempt
     */
    object LastTryLoading : Stage()

    /**
     * Success!
     */
    sealed class Success : Stage() {
        /**
         * Everything is A-OK when the JavaScript callback is invoked.
         */
        object JavaScriptCallbackInvoked : Success()
    }

    /**
     * Error
     */
    sealed class Error : Stage() {
        /**
         * Loading timed out.
         */
        object LoadingTimedOut : Error()

        /**
         * Feature SurfaceAPI is not turned on.
         */
        object SurfaceApiDisabled : Error()

        /**
         * Lost connectivity
         */
        object NetworkConnectivityLost : Error()

        /**
         * Failure due to failing prechecks
         */
        object PrecheckFailed : Error()

        /**
         * Webkit version installed is too low
         */
        data class WebkitVersionTooLow(val invalidVersion: WebkitManager.Version.Invalid) : Error()

        /**
         * Failure due to result of test connection error.
         */
        data class TestConnectionError(val error: TestConnectionResult.Error) : Error()
    }
}
