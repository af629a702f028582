/*
 * Builds the attribute records attached to AILTN events, reading network speed and connection type
 * from the current connectivity state at each call. The builders differ in how login state is
 * found: from the global user, from a given manager's auth state, or left null for network logs.
 * The error builders also set the error flag, reason and optional code.
 */
package com.obnerex.community.ailtn

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.AuthState
import com.obnerex.community.model.User
import com.obnerex.community.service.UserManager

/**
 * The AILTN attributes of an event: login state, network and, for errors, the reason.
 */
data class AiltnEventAttributes(
    val isUserLoggedIn: Boolean?,
    val networkSpeed: String,
    val networkConnectionType: String,
    val isError: Boolean = false,
    val errorReason: String? = null,
    val errorCode: String? = null
)

/**
 * An explicit argument wins; the default null falls back to whether the global user is
 * User.LoggedIn.
 */
fun buildEventAttr(isUserLoggedIn: Boolean? = null) = AiltnEventAttributes(
    isUserLoggedIn = isUserLoggedIn ?: (GlobalServices.userManager.user is User.LoggedIn),
    networkSpeed = GlobalServices.networkConnectivity.speed.toString(),
    networkConnectionType = GlobalServices.networkConnectivity.connection.name
)

fun buildEventAttr(userManager: UserManager) = AiltnEventAttributes(
    isUserLoggedIn = userManager.authState == AuthState.IsLoggedIn,
    networkSpeed = GlobalServices.networkConnectivity.speed.toString(),
    networkConnectionType = GlobalServices.networkConnectivity.connection.name
)

fun buildNetworkLogEventAttr() = AiltnEventAttributes(
    isUserLoggedIn = null,
    networkSpeed = GlobalServices.networkConnectivity.speed.toString(),
    networkConnectionType = GlobalServices.networkConnectivity.connection.name
)

/**
 * Uses the message, or the class's simple name when the message is null; a null simple name
 * becomes the text "null".
 */
fun buildErrorEvent(throwable: Throwable) =
    buildErrorEvent(throwable.message ?: throwable::class.simpleName.toString())

fun buildErrorEvent(errorReason: String?, errorCode: String? = null) = AiltnEventAttributes(
    isUserLoggedIn = GlobalServices.userManager.user is User.LoggedIn,
    networkSpeed = GlobalServices.networkConnectivity.speed.toString(),
    networkConnectionType = GlobalServices.networkConnectivity.connection.name,
    isError = true,
    errorReason = errorReason,
    errorCode = errorCode
)
