/*
 * Reads and writes the login bar flag in the GlobalData DataStore. isEnabled is cold, so each
 * collector reads the store anew. setEnabled rewrites the stored message through its builder.
 */
package com.obnerex.community.activity.login

import androidx.datastore.core.DataStore
import com.obnerex.community.proto.GlobalData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Whether the login bar is shown, kept in [GlobalData.isLoginBarEnabled].
 */
class LoginBarManager(private val data: DataStore<GlobalData>) {
    val isEnabled: Flow<Boolean> = flow { data.data.collect(LoginBarEnabledCollector(this)) }

    suspend fun setEnabled(isEnabled: Boolean) {
        data.updateData { it.toBuilder().setIsLoginBarEnabled(isEnabled).build() }
    }
}
