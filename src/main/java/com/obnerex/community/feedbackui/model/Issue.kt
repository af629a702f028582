/*
 * A fixed set of issue kinds; the e-mail lists them by their enum names.
 */
package com.obnerex.community.feedbackui.model

/**
 * What the user can report on the feedback screen.
 */
enum class Issue {
    AppCrash,
    Login,
    PageNotLoading,
    Navigation,
    Notifications,
    Other
}
