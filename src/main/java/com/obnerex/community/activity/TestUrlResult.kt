/*
 * Models the outcomes of checking a URL: errors for invalid, empty, regex-failed or
 * connection-failed input, or the URI once regex validation or the full test succeeds.
 */
package com.obnerex.community.activity

import com.obnerex.community.faultcheck.TestConnectionResult
import java.net.URI

sealed class TestUrlResult {

    sealed class Error : TestUrlResult() {
        object Invalid : Error()
        object Empty : Error()
        data class RegexValidationUnsuccessful(val isSlashSSwitchChecked: Boolean) : Error()
        data class TestConnectionFailed(val url: URI, val testConnectionError: TestConnectionResult.Error) : Error()
    }

    data class RegexValidationSuccessful(val url: URI) : TestUrlResult()
    data class Success(val url: URI) : TestUrlResult()
}
