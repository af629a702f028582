/*
 * Provides one interface for package lookups and activity queries; from wraps the context's
 * PackageManager in the implementation that picks the right platform call.
 */
package com.obnerex.community.compat

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo

interface PackageManagerCompat {

    fun getPackageInfo(packageName: String, flags: Int): PackageInfo

    fun queryIntentActivities(intent: Intent, flags: Int): List<ResolveInfo>

    companion object {

        fun from(context: Context): PackageManagerCompat {
            return PackageManagerCompatImpl(context.packageManager)
        }
    }
}
