package com.obnerex.community

/**
 * The build's constants, shaped like the BuildConfig class an Android build generates.
 */
object BuildConfig {
    /** The files under src/main/assets/www, served by BundledAssetRequestInterceptor (none shipped). */
    @JvmField
    val ASSETS_UNDER_WWW = arrayOf<String>()
}
