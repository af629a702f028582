/*
 * Picks the typed extras API on Android 13 and later, and the deprecated untyped one before it.
 * Instances come only from the from factories, which wrap the given Intent or Bundle.
 */
package com.obnerex.community.compat

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable

/** Typed getParcelableExtra on every API level. */
class IntentCompat private constructor(private val intent: Intent) {

    /**
     * Before Android 13 the extra is read untyped and cast, so an extra of another type throws
     * ClassCastException. A missing extra gives null.
     */
    @Suppress("DEPRECATION")
    fun <T : Parcelable> getParcelableExtra(name: String, clazz: Class<T>): T? =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) clazz.cast(intent.getParcelableExtra<T>(name)) else intent.getParcelableExtra(name, clazz)

    companion object {
        fun from(intent: Intent) = IntentCompat(intent)
    }
}

/** Typed getParcelable on every API level. */
class BundleCompat private constructor(private val bundle: Bundle) {

    @Suppress("DEPRECATION")
    fun <T : Parcelable> getParcelable(key: String, clazz: Class<T>): T? =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) clazz.cast(bundle.getParcelable<T>(key)) else bundle.getParcelable(key, clazz)

    companion object {
        fun from(bundle: Bundle) = BundleCompat(bundle)
    }
}
