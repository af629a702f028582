/*
 * Declares the session contract: current auth state and user, login status and auth key as shared
 * flows for observers, and suspending calls to refresh the session, resolve URLs and log out;
 * login is the only non-suspending call.
 */
package com.obnerex.community.service

import android.app.Activity
import android.content.Context
import com.obnerex.community.model.AuthState
import com.obnerex.community.model.User
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONObject

interface UserManager {
    val authState: AuthState
    val user: User?
    val isLoggedIn: SharedFlow<Boolean>
    val jsonCredentials: JSONObject?
    val authKey: SharedFlow<String?>

    suspend fun refreshSessionByTimer(): Long?
    suspend fun refreshSession()
    suspend fun resolveUrl(path: String): String
    suspend fun getFrontdoorUrl(url: String): String?
    suspend fun logout(frontActivity: Activity? = null, showLoginPage: Boolean = true)
    suspend fun refresh()
    fun login(context: Context)
}
