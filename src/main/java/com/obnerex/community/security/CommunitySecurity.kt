/*
 * Keeps one process-wide instance, built by init, that stores the application context and user
 * manager for later lookups. init must run before appContext or cleanSession reads the instance.
 */
package com.obnerex.community.security

import android.app.Application
import android.content.Context
import com.obnerex.community.model.User
import com.obnerex.community.service.CallWithNetworkRequest
import com.obnerex.community.service.UserManager

/**
 * A wrapper for the app's security initialization.
 */
class CommunitySecurity private constructor(
    val ctx: Context,
    val users: UserManager,
) {

    companion object {
        /**
         * Reading this before init throws UninitializedPropertyAccessException.
         */
        private lateinit var instance: CommunitySecurity

        @JvmStatic
        fun init(ctx: Application, users: UserManager, restCall: CallWithNetworkRequest, lookoutKey: String = "", vararg activities: Class<out Any>) {
            // Each call replaces any earlier instance.
            instance = CommunitySecurity(ctx, users)
        }

        @JvmStatic
        internal fun appContext() = instance.ctx

        @JvmStatic
        fun cleanSession(user: User? = instance.users.user) {}

        @JvmStatic
        fun setSession(user: User?) {}
    }

}
