/*
 * Defines the developer menu's actions. Each action has a display title, an icon resource and a
 * flag for whether choosing it closes the menu, and getWithIcon maps a title back to its action.
 */
package com.obnerex.community.sdk

import com.obnerex.community.R

/**
 * shouldDismissMenu is false for exactly RevokeAccessToken, TestDatePicker, TestPromptForLogin and
 * EmptyAction, so choosing one of those leaves the menu open.
 */
enum class DevAction(val title: String, val icon: Int, val shouldDismissMenu: Boolean) {
    SendFeedback("Send event logs", R.drawable.ic_send_feedback, true),
    RevokeAccessToken("Revoke access token", R.drawable.ic_revoke_access_token, false),
    CrashApp("Crash app", R.drawable.ic_crash_app_icon, true),
    ShowBuildInfo("Show build info", R.drawable.ic_show_build_info_icon, true),
    Logout("Logout", R.drawable.ic_logout_icon, true),
    PlaygroundSelector("Select Experience Cloud site", R.drawable.ic_select_community, true),
    UrlManagement("Configure how URLs open", R.drawable.ic_url_management_icon, true),
    /**
     * This action shares ic_select_community with PlaygroundSelector, so its icon alone cannot
     * tell the two apart.
     */
    SandboxSwitcher("Switch community", R.drawable.ic_select_community, true),
    TestDatePicker("Test date picker branding", R.drawable.ic_test_datepicker_icon, false),
    TestPromptForLogin("Test login dialog prompt.", R.drawable.ic_test_datepicker_icon, false),
    HideButtonForThisSession("Hide the button for this session", R.drawable.ic_hide_fab_menu_icon, true),
    EmptyAction("Empty action", R.drawable.ic_dev_menu_empty_action, false);

    companion object {
        /**
         * Matching is exact and case-sensitive, and any unknown title falls through to
         * EmptyAction. For example, "Logout" returns Logout but "logout" returns EmptyAction.
         */
        fun getWithIcon(title: String): DevAction {
            return when (title) {
                SendFeedback.title -> SendFeedback
                RevokeAccessToken.title -> RevokeAccessToken
                CrashApp.title -> CrashApp
                ShowBuildInfo.title -> ShowBuildInfo
                Logout.title -> Logout
                PlaygroundSelector.title -> PlaygroundSelector
                UrlManagement.title -> UrlManagement
                SandboxSwitcher.title -> SandboxSwitcher
                TestDatePicker.title -> TestDatePicker
                TestPromptForLogin.title -> TestPromptForLogin
                HideButtonForThisSession.title -> HideButtonForThisSession
                else -> EmptyAction
            }
        }
    }
}
