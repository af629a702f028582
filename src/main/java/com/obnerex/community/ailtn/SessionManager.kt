/*
 * Records sessions in the session table through SessionQueries. startSession inserts an active row
 * with a random UUID and the current time. endSession gives every active row an end time, and
 * getCurrentSessionId reads the latest active row.
 */
package com.obnerex.community.ailtn

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.ailtn.data.SessionQueries
import com.obnerex.community.app.GlobalServices
import java.util.UUID

/**
 * Keeps the app's sessions in the session table: one is active while the main screen is shown.
 */
class SessionManager(private val sessionQueries: SessionQueries) {

    /** The id of the active session, or null when none is active. */
    fun getCurrentSessionId(): Long? = sessionQueries.selectActive().executeAsOneOrNull()?.id

    fun startSession() {
        sessionQueries.insertActive(UUID.randomUUID().toString(), GlobalServices.nowInMs)
    }

    fun endSession() {
        sessionQueries.endActive(GlobalServices.nowInMs)
    }
}

/**
 * Starts a session when the observed screen comes to the foreground and ends it when it leaves.
 */
class SessionManagerObserver : DefaultLifecycleObserver {
    /**
     * A second start before a stop leaves two active rows. The later row counts as current, and
     * the next stop ends both.
     */
    override fun onStart(owner: LifecycleOwner) = GlobalServices.sessionManager.startSession()

    override fun onStop(owner: LifecycleOwner) = GlobalServices.sessionManager.endSession()
}
