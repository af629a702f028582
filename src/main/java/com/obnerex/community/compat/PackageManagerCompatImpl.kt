/*
 * Forwards each call to the platform PackageManager, using the int-flag overload below API 33 and
 * the typed flag-object overload from API 33 on.
 */
package com.obnerex.community.compat

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build

internal class PackageManagerCompatImpl(
    private val packageManager: PackageManager,
) : PackageManagerCompat {

    override fun getPackageInfo(packageName: String, flags: Int): PackageInfo {
        // TIRAMISU is API 33, the level where PackageInfoFlags and ResolveInfoFlags were added, so
        // older devices must keep the int overload.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, flags)
        } else {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(flags.toLong())
            )
        }
    }

    override fun queryIntentActivities(intent: Intent, flags: Int): List<ResolveInfo> {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(intent, flags)
        } else {
            packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
        }
    }
}
