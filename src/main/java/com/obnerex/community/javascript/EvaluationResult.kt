/*
 * Outcome of a JavaScript evaluation: an empty result, a string result, or a destroyed-WebView
 * error.
 */
package com.obnerex.community.javascript

sealed class EvaluationResult {
    sealed class JavaScript : EvaluationResult() {
        object Empty : JavaScript()
        data class Object(val data: String) : JavaScript()
    }

    sealed class Error : EvaluationResult() {
        object WebViewDestroyed : Error()
    }
}
