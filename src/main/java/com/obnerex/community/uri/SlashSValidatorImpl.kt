/*
 * Checks a URI against a switch that starts on: when it is on, the URI must end in /s; when it is
 * off, the URI must not end in /s.
 */
package com.obnerex.community.uri

import com.obnerex.community.activity.TestUrlResult
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SlashSValidatorImpl : SlashSValidator {

    private val switchToggleState = MutableStateFlow(true)

    override fun isSlashSSwitchChecked(): StateFlow<Boolean> = switchToggleState

    override fun toggleSlashSSwitch(checked: Boolean) {
        switchToggleState.value = checked
    }

    override fun performValidation(uri: URI): TestUrlResult {
        val slashSPattern = "/s(/)?$"
        val foundSlashS = Regex(slashSPattern).find(uri.toString())

        return if (isSlashSSwitchChecked().value) {
            if (foundSlashS != null) {
                TestUrlResult.RegexValidationSuccessful(uri)
            } else {
                // The error records the switch value the URI was checked against.
                TestUrlResult.Error.RegexValidationUnsuccessful(isSlashSSwitchChecked().value)
            }
        } else {
            if (foundSlashS != null) {
                TestUrlResult.Error.RegexValidationUnsuccessful(isSlashSSwitchChecked().value)
            } else {
                TestUrlResult.RegexValidationSuccessful(uri)
            }
        }
    }
}
