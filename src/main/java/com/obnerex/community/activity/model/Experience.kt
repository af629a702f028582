/*
 * Declares the main screen's states and preload check modes. It also adds a flow operator that
 * logs each value and passes it on unchanged.
 */
package com.obnerex.community.activity.model

import com.obnerex.community.app.GlobalServices
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

/**
 * What the main screen shows: the splash, the content, or the invalid WebView message.
 */
enum class Experience { Splash, SplashDismissed, InvalidWebkit }

enum class ContentExperience { SingleWebView, NativeNavigation }

enum class RunPreloadCheck { RunAll, RunSessionRefresh }

/**
 * Logs each result of the preload check [name].
 */
fun Flow<Boolean>.logCheck(name: String): Flow<Boolean> = onEach { GlobalServices.logger.i("$name check result: $it") }
