/*
 * The three login states; AuthRequiredManager compares against NotLoggedIn.
 */
package com.obnerex.community.model

enum class AuthState { IsLoggedIn, NotLoggedIn, LoggingOut }
