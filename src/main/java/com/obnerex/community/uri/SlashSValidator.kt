/*
 * Declares an observable on/off switch and a URI validation whose outcome depends on that switch.
 */
package com.obnerex.community.uri

import com.obnerex.community.activity.TestUrlResult
import java.net.URI
import kotlinx.coroutines.flow.StateFlow

interface SlashSValidator {

    fun isSlashSSwitchChecked(): StateFlow<Boolean>

    fun toggleSlashSSwitch(checked: Boolean)

    fun performValidation(uri: URI): TestUrlResult
}
