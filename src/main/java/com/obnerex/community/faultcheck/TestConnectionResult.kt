/*
 * The result of a connection test: success, or one of the error kinds, with the HTTP status or the
 * underlying throwable where there is one.
 */
package com.obnerex.community.faultcheck

/** The outcome of [testConnection]. */
sealed class TestConnectionResult {
    object Success : TestConnectionResult()

    sealed class Error : TestConnectionResult() {
        data class HttpError(val code: Int) : Error()
        object UnknownHost : Error()
        data class NotConnectable(val throwable: Throwable) : Error()
        object CertificateInvalid : Error()
        object CertificateChainIncomplete : Error()
    }
}
