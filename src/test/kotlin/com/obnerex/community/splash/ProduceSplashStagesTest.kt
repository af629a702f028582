/*
 * Runs produceSplashStages with each check given as a lambda and collects every stage it emits. A
 * run goes from Start through Loading to a JavaScript callback success, with timed loading phases
 * and errors in between; stages gives defaults for a healthy run so each test changes only the
 * inputs it is about. Errors are also compared by gravity, and only some are dismissed once the
 * page has loaded.
 */
package com.obnerex.community.splash

import com.obnerex.community.activity.compareTo
import com.obnerex.community.activity.isDismissableByJavaScriptCallback
import com.obnerex.community.faultcheck.AccessFaultManager.AccessResult
import com.obnerex.community.faultcheck.TestConnectionResult
import com.obnerex.community.webview.WebkitManager.Version
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The splash stages and the order of their errors, without a screen. */
class ProduceSplashStagesTest {

    /**
     * By default every check passes and the page loads at once; toList reads the channel until the
     * producer closes it.
     */
    private fun stages(
        version: Version = Version.Valid(120),
        access: AccessResult = AccessResult.UNCHECKED,
        online: Boolean = true,
        preload: Boolean = true,
        connection: TestConnectionResult = TestConnectionResult.Success,
        loadedAfterMs: Long = 0,
        timing: Timing = Timing(1000, 1000, 1000, 1000, 1000, 1000),
    ) = runBlocking {
        // The arguments are, in order, the webkit version, the access result, the connectivity
        // flow, the preload check, the connection test, a delay that ends when the page counts as
        // loaded, and the timing.
        produceSplashStages(
            this, { version }, { access }, { flowOf(online) }, { preload }, { connection }, { delay(loadedAfterMs) }, timing
        ).toList()
    }

    @Test
    fun loadedCommunityEndsTheStagesWithSuccess() {
        // With every check passing and no load delay, the stages go straight from Loading to the
        // callback.
        assertEquals(listOf(Stage.Start, Stage.Loading, Stage.Success.JavaScriptCallbackInvoked), stages())
    }

    @Test
    fun invalidWebViewStopsBeforeLoading() {
        val invalid = Version.Invalid(84, 70)
        // A too-old web view ends the run with the version inside the error, and Loading never
        // starts.
        assertEquals(listOf(Stage.Start, Stage.Error.WebkitVersionTooLow(invalid)), stages(version = invalid))
    }

    @Test
    fun slowCommunityGoesThroughThePhasesToTheTimeOut() {
        // With six 10 ms steps, 60 ms in all, and a 500 ms load, every phase and the last try pass
        // before the timeout, and the callback still comes after the timeout error.
        assertEquals(
            listOf(
                Stage.Start, Stage.Loading, Stage.LoadingPhase1, Stage.LoadingPhase2, Stage.LoadingPhase3,
                Stage.LoadingPhase4, Stage.LastTryLoading, Stage.Error.LoadingTimedOut,
                Stage.Success.JavaScriptCallbackInvoked
            ),
            stages(loadedAfterMs = 500, timing = Timing(10, 10, 10, 10, 10, 10))
        )
    }

    @Test
    fun failedChecksReportTheirErrors() {
        val result = stages(
            access = AccessResult.NOACCESS, online = false, preload = false,
            connection = TestConnectionResult.Error.UnknownHost, loadedAfterMs = 100
        )
        // Only membership is checked, not the order of these errors.
        assertTrue(result.containsAll(listOf(
            Stage.Error.SurfaceApiDisabled, Stage.Error.NetworkConnectivityLost, Stage.Error.PrecheckFailed,
            Stage.Error.TestConnectionError(TestConnectionResult.Error.UnknownHost)
        )))
    }

    @Test
    fun gravestErrorWinsAndOnlyLoadingErrorsAreMootOnceLoaded() {
        // Any error outranks null, which stands for no error yet.
        assertTrue(Stage.Error.LoadingTimedOut > null)
        // PrecheckFailed is graver than NetworkConnectivityLost.
        assertTrue(Stage.Error.PrecheckFailed > Stage.Error.NetworkConnectivityLost)
        // LoadingTimedOut ranks below SurfaceApiDisabled.
        assertFalse(Stage.Error.LoadingTimedOut >= Stage.Error.SurfaceApiDisabled)
        // A lost connection is dismissed when the page's callback arrives, but a disabled surface
        // API is not.
        assertTrue(Stage.Error.NetworkConnectivityLost.isDismissableByJavaScriptCallback())
        assertFalse(Stage.Error.SurfaceApiDisabled.isDismissableByJavaScriptCallback())
    }
}
