/*
 * Names the login error states; only one exists.
 */
package com.obnerex.community.activity.login

enum class LoginErrorState {
    CommunityLoadedInLoginActivity
}
