/*
 * Turns the splash sequence into a channel of stages produced in the given scope. The producer
 * sends Start, starts the connectivity, preload and connection checks, then waits for the WebView
 * version. An invalid version ends the sequence with an error. Otherwise it sends Loading, watches
 * API access, sends timed loading phases, and once the community has loaded it cancels the checks
 * and the phases and sends success. Error stages do not stop the producer.
 */
package com.obnerex.community.splash

import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.faultcheck.TestConnectionResult
import com.obnerex.community.webview.WebkitManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * The splash stages: after a valid WebView version, the loading phases follow [timing] while the
 * checks run beside them, until the community has loaded.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun produceSplashStages(
    scope: CoroutineScope,
    awaitWebkitVersion: suspend () -> WebkitManager.Version,
    awaitAccessResult: suspend () -> AccessFaultManager.AccessResult,
    hasNetworkFlow: suspend () -> Flow<Boolean>,
    awaitPreloadCheck: suspend () -> Boolean,
    testBaseDocumentConnection: suspend () -> TestConnectionResult,
    awaitCommunityLoaded: suspend () -> Unit,
    timing: Timing,
): ReceiveChannel<Stage> = scope.produce {
    send(Stage.Start)
    // The checks run from the start: the web view (and so its version) comes only after the
    // preload check has passed, so a failed check must not wait for the version.
    val checks = launch {
        // Every false the flow emits sends an error, so a connectivity loss can be reported more
        // than once.
        launch { hasNetworkFlow().collect { if (!it) send(Stage.Error.NetworkConnectivityLost) } }
        launch { if (!awaitPreloadCheck()) send(Stage.Error.PrecheckFailed) }
        launch {
            val result = testBaseDocumentConnection()
            // Only an Error result sends a stage; other results pass silently.
            if (result is TestConnectionResult.Error) send(Stage.Error.TestConnectionError(result))
        }
    }
    val version = awaitWebkitVersion()
    if (version is WebkitManager.Version.Invalid) {
        // The checks are cancelled before the error is sent. The return below ends the block, and
        // the channel closes once the remaining children have finished.
        checks.cancel()
        send(Stage.Error.WebkitVersionTooLow(version))
        return@produce
    }
    send(Stage.Loading)
    // The API access check may report after the community has loaded.
    launch {
        // This watcher is not cancelled on success, so the channel stays open until the access
        // result arrives.
        if (awaitAccessResult() == AccessFaultManager.AccessResult.NOACCESS) send(Stage.Error.SurfaceApiDisabled)
    }
    val phases = launch {
        // zip pairs stages with delays by position: with fewer than six delays the later stages,
        // the time-out included, are never sent, and extra delays are ignored. Each delay counts
        // from the stage before it, so delays of 2000 and 3000 send phase 1 at 2 s and phase 2 at
        // 5 s.
        listOf(
            Stage.LoadingPhase1, Stage.LoadingPhase2, Stage.LoadingPhase3, Stage.LoadingPhase4,
            Stage.LastTryLoading, Stage.Error.LoadingTimedOut
        ).zip(timing.stageDelaysMs.asList()).forEach { (stage, delayMs) ->
            delay(delayMs)
            send(stage)
        }
    }
    // Suspends until the community has loaded; meanwhile the phases and checks keep sending.
    awaitCommunityLoaded()
    checks.cancel()
    phases.cancel()
    // Success follows the cancellation of the checks and phases, though the access watcher may
    // still send after it.
    send(Stage.Success.JavaScriptCallbackInvoked)
}
