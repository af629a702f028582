/*
 * Represents a user as either the single shared guest or a logged-in account, each exposing an
 * account id and a Bundle.
 */
package com.obnerex.community.model

import android.os.Bundle

sealed class User(val userAccountId: String, val bundle: Bundle) {

    object Guest : User(userAccountId = "guest", bundle = Bundle.EMPTY)

    data class LoggedIn(val id: String, val info: Bundle) : User(id, info)
}
