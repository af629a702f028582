package com.obnerex.community.activity

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.faultcheck.TestConnectionResult
import com.obnerex.community.splash.Stage
import com.obnerex.community.splash.Timing
import com.obnerex.community.splash.produceSplashStages
import com.obnerex.community.webview.WebkitManager
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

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
    // Stages are forwarded in the order produceSplashStages yields them, and this function returns
    // once they run out.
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
        // Only the stage's class name is logged, so the stage's own fields stay out of the log.
        GlobalServices.logger.i("At stage ${stage::class.java.simpleName}")
        // send can suspend while the consumer lags, which also delays pulling the next stage.
        send(stage)
    }
}
