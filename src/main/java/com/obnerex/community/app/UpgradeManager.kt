/*
 * Detects an app upgrade at start by comparing the version code stored in the upgrade preferences
 * with the installed package's. It then stores the new code and emits the pair.
 */
package com.obnerex.community.app

import android.app.Application
import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Compares the version code stored at the last start with this build's, and emits both (old, new)
 * once when they differ. 0 stands for a version from before the code was stored (before 9.1); a fresh
 * install has no earlier version.
 */
class UpgradeManager(private val application: Application) {

    private val prefs = application.getSharedPreferences("upgrade", Context.MODE_PRIVATE)

    private val upgrades = MutableSharedFlow<Pair<Int, Int>>(replay = 1)
    /**
     * The flow replays its last pair, so collectors that subscribe after upgrade() still receive
     * it.
     */
    val upgradeSharedFlow: SharedFlow<Pair<Int, Int>> = upgrades

    suspend fun upgrade() {
        val info = application.packageManager.getPackageInfo(application.packageName, 0)
        val new = PackageInfoCompat.getLongVersionCode(info).toInt()
        // No stored code on a fresh install (never updated) counts as this version, not as 0.
        val fresh = info.firstInstallTime == info.lastUpdateTime
        // Example: stored 42 and installed 43 emits (42, 43). An update from a build that never
        // stored a code emits (0, 43). A fresh install finds no key, defaults to 43 and emits
        // nothing.
        val old = prefs.getInt(VERSION_KEY, if (fresh) new else 0)
        // The new code is stored before emitting, so the next start compares against it. apply
        // writes it in the background.
        prefs.edit().putInt(VERSION_KEY, new).apply()
        if (old != new) {
            upgrades.emit(old to new)
        }
    }

    private companion object {
        const val VERSION_KEY = "versionCode"
    }
}
