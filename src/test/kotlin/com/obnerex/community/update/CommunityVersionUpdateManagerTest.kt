/*
 * Drives CommunityVersionUpdateManager against Play's FakeAppUpdateManager and a fresh proto
 * DataStore per manager, inside a Robolectric activity. Each manager() call writes the
 * forced-update flag and grace days, waits for CommunityUpdateInfoProvider to emit them, and then
 * builds the manager. check() then makes an immediate update available with a chosen staleness,
 * runs checkForUpdate and drains the main looper before it reads the latest alert dialog. The
 * tests compare the dialog shown and manager.status against staleness versus grace days, and check
 * the resume path against an update the fake already has downloading.
 */
package com.obnerex.community.update

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.datastore.core.DataStoreFactory
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.obnerex.community.data.Logger
import com.obnerex.community.datastore.GlobalDataSerializer
import com.obnerex.community.library.common.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CommunityVersionUpdateManagerTest {
    /**
     * Built through setup(), so the activity is created, started and resumed before it hosts
     * dialogs or update flows.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Shared by every manager in a test, so the availability and staleness set by check() or by
     * the resume test apply to whichever manager asks next.
     */
    private val playStore = FakeAppUpdateManager(activity)

    private object NoLogger : Logger {
        override fun i(message: String) = Unit
        override fun i(message: String, error: Throwable) = Unit
        override fun w(message: String) = Unit
        override fun w(message: String, error: Throwable) = Unit
        override fun e(message: String) = Unit
        override fun e(message: String, error: Throwable) = Unit
    }

    /** A manager over settings with the forced update on, the given grace days and no dialog shown yet. */
    private fun manager(forced: Boolean, graceDays: Int): CommunityVersionUpdateManager = runBlocking {
        // The temp file is deleted at once, so the store starts on a unique path with no file and
        // reads the serializer's default data.
        val store = DataStoreFactory.create(GlobalDataSerializer) { File.createTempFile("globalData", ".pb").apply { delete() } }
        store.updateData { it.toBuilder().setIsForceAppUpdateEnabled(forced).setAppUpdateGraceTimeInDays(graceDays).build() }
        val provider = CommunityUpdateInfoProvider(store)
        // Blocks until the provider's flows show the written settings, so the manager is not built
        // while they still hold the defaults.
        provider.graceTimeForUpdateInDays.first { it == graceDays }
        provider.isForceAppUpdateEnabled.first { it == forced }
        CommunityVersionUpdateManager(playStore, provider, logger = NoLogger, lifecycleEventObserver = LifecycleEventObserver { _, _ -> })
    }

    private fun check(manager: CommunityVersionUpdateManager, staleDays: Int): AlertDialog? {
        // The first argument is the available version code given to the fake; every check offers
        // an immediate update.
        playStore.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        playStore.setClientVersionStalenessDays(staleDays)
        manager.checkForUpdate(activity)
        // Runs what checkForUpdate posted to the main thread; getLatestAlertDialog returns null
        // when no dialog was shown.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun forcedUpdatePastTheGraceDaysShowsTheNonDismissibleDialog() {
        val manager = manager(forced = true, graceDays = 7)
        // 8 stale days against 7 grace days is past the grace time, so the non-cancelable dialog
        // is expected.
        val dialog = check(manager, staleDays = 8)!!

        assertEquals(activity.getString(R.string.non_dismissible_app_update_dialog_title), shadowOf(dialog).title)
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(UpdateStatus.NON_DISMISSIBLE_DIALOG_SHOWN, manager.status.value)
        // Accepting starts the immediate flow on the fake and moves the status to STARTED.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(playStore.isImmediateFlowVisible)
        assertEquals(UpdateStatus.STARTED, manager.status.value)
    }

    @Test
    fun withinTheGraceDaysTheDialogCanBeDeferredAndWithoutForceNothingIsAsked() {
        val manager = manager(forced = true, graceDays = 7)
        // 7 stale days against 7 grace days is not past the grace time, so the dismissible dialog
        // comes up instead.
        val dialog = check(manager, staleDays = 7)!!
        assertEquals(activity.getString(R.string.dismissible_app_update_dialog_title), shadowOf(dialog).title)
        // The negative button defers the update.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(UpdateStatus.DEFERRED, manager.status.value)

        // Clears the dialog recorded above, so the null check below sees only what the unforced
        // manager shows.
        ShadowAlertDialog.reset()
        val unforced = manager(forced = false, graceDays = 7)
        // Without the forced flag even 30 stale days show no dialog, and the check ends SKIPPED.
        assertNull(check(unforced, staleDays = 30))
        assertEquals(UpdateStatus.SKIPPED, unforced.status.value)
    }

    @Test
    fun anImmediateUpdateUnderWayIsResumed() {
        val manager = manager(forced = true, graceDays = 7)
        playStore.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        // Requesting, accepting and starting the download leaves the fake with an immediate update
        // in progress, which checkIfAnUpdateNeedToResume looks for.
        manager.requestUpdate(activity)
        shadowOf(Looper.getMainLooper()).idle()
        playStore.userAcceptsUpdate()
        playStore.downloadStarts()

        // Unconfined runs the suspend call in this thread up to its first suspension. Idling the
        // looper lets it finish, and getCompleted would throw if it had not.
        val resumed = CoroutineScope(Dispatchers.Unconfined).async { manager.checkIfAnUpdateNeedToResume() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(resumed.getCompleted())
        assertEquals(UpdateStatus.RESUMED, manager.status.value)
    }
}
