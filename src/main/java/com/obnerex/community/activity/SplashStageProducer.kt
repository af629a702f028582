/*
 * Drives the splash sequence: produceSplashStages is fed suspend lambdas that read the webkit
 * version, the API access check, connectivity, the preload check, a base-document connection test
 * and bootstrap completion. Each stage it yields is logged and sent through a channel to
 * handleSplashStage. One launch owns the highest-error holder and both snackbars, and every retry
 * shares them. Stage handling steers the loop with exceptions: ShouldRetryException starts a new
 * run, and StopStagesException ends it.
 */
package com.obnerex.community.activity

import androidx.lifecycle.asFlow
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.errorcheck.UxCheckSnackbar
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.faultcheck.TestConnectionResult
import com.obnerex.community.splash.AnchoredSnackbar
import com.obnerex.community.splash.Stage
import com.obnerex.community.splash.Timing
import com.obnerex.community.splash.produceSplashStages
import com.obnerex.community.webview.WebkitManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Forwards every splash stage to this producer, logging each one on the way.
private suspend fun ProducerScope<Stage>.produceStages(
    awaitWebkitVersion: suspend () -> WebkitManager.Version,
    awaitAccessResult: suspend () -> AccessFaultManager.AccessResult,
    hasNetworkFlow: suspend () -> Flow<Boolean>,
    awaitPreloadCheck: suspend () -> Boolean,
    testBaseDocumentConnection: suspend () -> TestConnectionResult,
    awaitCommunityLoaded: suspend () -> Unit,
    timing: Timing
) {
    for (stage in produceSplashStages(
            this,
            awaitWebkitVersion,
            awaitAccessResult,
            hasNetworkFlow,
            awaitPreloadCheck,
            testBaseDocumentConnection,
            awaitCommunityLoaded,
            timing
    )) {
        GlobalServices.logger.i("At stage ${stage::class.java.simpleName}")
        // The default produce channel has no buffer, so send suspends until handleSplashStage
        // takes the stage, and the stages are handled one at a time in order.
        send(stage)
    }
}

/**
 * Runs the splash stages in the activity's scope until they end or stop; a retry runs them again.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun CommunitiesWebviewActivity.startSplash(timing: Timing) {
    launch {
        // It sits outside the retry loop, so an error recorded in one run is still seen in the
        // next. It starts as null.
        val highestErrorSeen = Ref.ObjectRef<Stage.Error>()
        // Both bars are built once per launch, so every run updates the same bars rather than new
        // ones.
        val anchoredBar = AnchoredSnackbar.make(binding.coordinator, BaseTransientBottomBar.LENGTH_INDEFINITE)
        val uxCheckBar = UxCheckSnackbar(binding.coordinator)
        do {
            val shouldRetry = try {
                // consumeEach cancels the producer channel when the loop ends, whether normally or
                // by an exception, so a thrown retry or stop also stops stage production.
                produce {
                    produceStages(
                        { GlobalServices.webKitManager.getVersion() },
                        { GlobalServices.accessFaultManager.performApiAccessCheck() },
                        { GlobalServices.networkConnectivity.isOnline },
                        { viewModel.isPreloadCheckSuccessful.asFlow().first() },
                        { withContext(Dispatchers.IO) { testBaseDocumentConnection(this@startSplash) } },
                        { nativeNavigationManager.awaitBootstrapped() },
                        timing
                    )
                }.consumeEach { handleSplashStage(it, highestErrorSeen, this@startSplash, anchoredBar, uxCheckBar) }
                // The stages ran out without an exception, so no retry.
                false
            } catch (e: ShouldRetryException) {
                // A retry request from stage handling reruns the whole sequence with a fresh
                // producer.
                true
            } catch (e: StopStagesException) {
                // A stop request ends the loop like normal completion. Other exceptions are not
                // caught here.
                false
            }
        } while (shouldRetry)
    }
}
