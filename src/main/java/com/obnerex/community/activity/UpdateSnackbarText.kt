/*
 * Replaces the anchored snackbar's text with a message chosen by the kind of connection-test error
 * that the stage carries.
 */
package com.obnerex.community.activity

import com.obnerex.community.R
import com.obnerex.community.faultcheck.TestConnectionResult
import com.obnerex.community.splash.AnchoredSnackbar
import com.obnerex.community.splash.Stage

internal class UpdateSnackbarText(
    private val anchoredBar: AnchoredSnackbar,
    private val stage: Stage
) : () -> Unit {

    override fun invoke() {
        // The cast throws unless the stage is a TestConnectionError. Used as an expression, the
        // when must cover every error kind, and HTTP, unknown-host and not-connectable errors
        // share one generic message.
        anchoredBar.updateText(when ((stage as Stage.Error.TestConnectionError).error) {
            is TestConnectionResult.Error.HttpError,
            TestConnectionResult.Error.UnknownHost,
            is TestConnectionResult.Error.NotConnectable -> R.string.ux_problem_community_not_loaded
            TestConnectionResult.Error.CertificateChainIncomplete -> R.string.playground_validation_error_cert_chain
            TestConnectionResult.Error.CertificateInvalid -> R.string.playground_validation_error_cert_invalid
        })

    }
}
