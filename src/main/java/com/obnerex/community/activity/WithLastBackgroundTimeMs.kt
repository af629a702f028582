/*
 * Returns a copy of GlobalData with only lastBackgroundTimeMs replaced.
 */
package com.obnerex.community.activity

import com.obnerex.community.proto.GlobalData

internal fun GlobalData.withLastBackgroundTimeMs(value: Long): GlobalData =
    toBuilder().setLastBackgroundTimeMs(value).build()
