/*
 * Gives every Context the same DataStore of GlobalData, persisted to globalData.pb through
 * GlobalDataSerializer.
 */
@file:JvmName("GlobalDataSerializerKt")

package com.obnerex.community.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.dataStore
import com.obnerex.community.proto.GlobalData

val Context.globalData: DataStore<GlobalData> by dataStore(
  fileName = "globalData.pb",
  serializer = GlobalDataSerializer
)
