package com.obnerex.community.update

import androidx.datastore.core.DataStore
import com.obnerex.community.proto.GlobalData
import com.obnerex.community.scopes.BackgroundScope
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CommunityUpdateInfoProvider(
    private val dataStore: DataStore<GlobalData>
) : UpdateInfoProvider, CoroutineScope by BackgroundScope {

    /**
     * Collection starts with the provider and then lives on in BackgroundScope; the value stays
     * false until the store's first emission.
     */
    override val isForceAppUpdateEnabled: StateFlow<Boolean> = dataStore.data
        .map { it.isForceAppUpdateEnabled }
        .stateIn(this, SharingStarted.Eagerly, false)

    /**
     * Reads -1 until the store has emitted.
     */
    override val graceTimeForUpdateInDays: StateFlow<Int> = dataStore.data
        .map { it.appUpdateGraceTimeInDays }
        .stateIn(this, SharingStarted.Eagerly, -1)

    private val lastDialogShownEpochTime = dataStore.data
        .map { it.lastAppUpdateDialogShownTimeMs }
        .stateIn(this, SharingStarted.Eagerly, 0L)

    // The dialog is due once more than a day has passed since it was last shown.
    override val shouldShowUpdateDialog: StateFlow<Boolean> get() {
        val timeElapsedInMs = System.currentTimeMillis() - lastDialogShownEpochTime.value
        return MutableStateFlow(
            TimeUnit.MILLISECONDS.toDays(timeElapsedInMs) > 1
        ).asStateFlow()
    }

    override fun updateDialogShownTimeStamp() {
        // The write runs asynchronously, so a read right after this call may still see the
        // previous time.
        launch {
            dataStore.updateData {
                it.toBuilder()
                    .setLastAppUpdateDialogShownTimeMs(System.currentTimeMillis())
                    .build()
            }
        }
    }
}
