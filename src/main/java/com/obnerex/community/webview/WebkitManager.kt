package com.obnerex.community.webview

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Manages information associated with the running version of Webkit.
 */
class WebkitManager {

    sealed class Version {

        /**
         * A valid version has the following rules:
         * - Is zero, or greater or equal to the min version.
         * - Is a non-negative number.
         */
        data class Valid(val value: Int) : Version()

        /**
         * An invalid version has the following rules:
         * - Is greater than 0 and less than the min version.
         * - Is a negative number.
         * - Not a Number.
         */
        data class Invalid(val minVersion: Int, val version: Int?) : Version()
    }

    private val version: MutableStateFlow<Version?> = MutableStateFlow(null)
    var minVersion: Int = 84
        internal set
    private var canSet = true

    /**
     * Sets the version as valid or invalid depending on the min version.
     */
    fun setVersion(value: Int) {
        // With minVersion 84, the values 1 to 83 and any negative number are Invalid, while 0 and
        // 84 or more are Valid.
        val versionToSet = if (value in 1..minVersion - 1 || value < 0) {
            Version.Invalid(minVersion, value)
        } else {
            Version.Valid(value)
        }
        setVersion(versionToSet)
    }

    /**
     * Sets the Webkit version Flow.
     *
     * Note: This is a one-time set.
     */
    private fun setVersion(version: Version) {
        // Later calls are ignored until reset.
        if (canSet) {
            canSet = false
            this.version.value = version
        }
    }

    /**
     * Suspends until a version has been set and returns it.
     */
    suspend fun getVersion(): Version {
        // Suspends until a version has been set.
        return version.filterNotNull().first()
    }

    /**
     * Allows the version to be set again.
     */
    fun reset() {
        // The current version is kept, so getVersion still returns it until the next set.
        canSet = true
    }

    /**
     * Sets the version from the Chrome version found in the given user agent.
     */
    fun setVersionFromUserAgent(userAgent: String) {
        // Group 2 is the run after "chrome/", so "Chrome/120.0.1" gives "120". Too many digits for
        // an Int make toIntOrNull return null, which gives Invalid.
        val chromeVersionRegex = "(chrome/)+([\\d+]+)".toRegex(RegexOption.IGNORE_CASE)

        val chromeVersion = chromeVersionRegex
            .find(userAgent, startIndex = 0)
            ?.groupValues
            ?.get(2)
            // Integer returned could be null, if it cannot be parsed
            ?.toIntOrNull()
        // No version could be parsed, so the version is set as invalid.
        if (chromeVersion == null) {
            setVersion(Version.Invalid(minVersion, null))
        } else {
            setVersion(chromeVersion)
        }
    }
}
