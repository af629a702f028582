/*
 * Probes whether a URI answers with HTTP 200 and sorts every failure into a TestConnectionResult
 * error. A fresh cached success in UriMemoryManager cuts the probe short. Otherwise the outcome of
 * a real request is written back to that cache. A private extension walks an
 * SSLHandshakeException's cause chain to tell an incomplete certificate chain from an invalid
 * certificate.
 */
package com.obnerex.community.faultcheck

import com.obnerex.community.app.GlobalServices
import com.salesforce.androidsdk.rest.RestClient
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.security.cert.CertPathBuilderException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException

//Performs a blocking network call, so it cannot be called on the main thread.
fun testConnection(
    url: URI,
    timeoutMs: Int = 4000
): TestConnectionResult {
    // A cached success returns before any socket is opened. A cached failure never short-circuits,
    // because check returns false for it.
    return try {
        if (GlobalServices.uriMemoryManager.check(url)) {
            TestConnectionResult.Success
        } else {
            // Disabling caches stops a cached HTTP response from standing in for a live probe. The
            // timeout applies separately to connecting and to reading, so the call can block for
            // up to about twice timeoutMs.
            val connection: HttpURLConnection = (url.toURL().openConnection() as HttpURLConnection)
                .also {
                    it.defaultUseCaches = false
                    it.useCaches = false
                    it.readTimeout = timeoutMs
                    it.connectTimeout = timeoutMs
                }
            // Reading responseCode is what performs the request. Only exactly 200 counts as
            // success, so a 204 or a redirect status is recorded as a failure.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                GlobalServices.uriMemoryManager.remember(url, true)
                TestConnectionResult.Success
            } else {
                GlobalServices.uriMemoryManager.remember(url, false)
                TestConnectionResult.Error.HttpError(connection.responseCode)
            }
        }
    } catch (e: UnknownHostException) {
        TestConnectionResult.Error.UnknownHost
    } catch (e: RestClient.RefreshTokenRevokedException) {
        TestConnectionResult.Error.NotConnectable(e)
    } catch (e: SocketTimeoutException) {
        TestConnectionResult.Error.NotConnectable(e)
    } catch (e: SSLHandshakeException) {
        e.getConnectionResult()
    } catch (e: Throwable) {
        TestConnectionResult.Error.NotConnectable(e)
    }
}

/**
 * Example: a handshake failing with CertificateException caused by a CertPathValidatorException
 * that has no cause of its own gives CertificateChainIncomplete. If that validator exception has a
 * cause, the result is CertificateInvalid. A handshake exception with no cause, or an unrelated
 * cause, gives NotConnectable.
 */
private fun SSLHandshakeException.getConnectionResult(): TestConnectionResult.Error {
    val cause: Throwable? = this.cause

    return when {
        cause == null -> TestConnectionResult.Error.NotConnectable(this)
        cause is CertificateException -> {
            when (val certCause = cause.cause) {
                null -> TestConnectionResult.Error.CertificateInvalid
                is CertPathBuilderException -> TestConnectionResult.Error.CertificateChainIncomplete
                is CertPathValidatorException -> {
                    when (certCause.cause) {
                        null -> TestConnectionResult.Error.CertificateChainIncomplete
                        else -> TestConnectionResult.Error.CertificateInvalid
                    }
                }
                else -> TestConnectionResult.Error.CertificateInvalid
            }
        }
        cause is CertPathValidatorException -> TestConnectionResult.Error.CertificateInvalid
        else -> TestConnectionResult.Error.NotConnectable(this)
    }
}
