/*
 * Checks a URL the user typed and returns a TestUrlResult. test turns away null, then runs
 * String.testUrl on the IO dispatcher. testUrl parses the text and adds https when no scheme is
 * given. It applies the /s rule, converts the URL with UrlType and opens a test connection. Only a
 * Success goes on to EnhancedDomainManager, whose URI takes the place of the converted one. Every
 * error result is returned unchanged.
 */
package com.obnerex.community.activity

import android.content.Context
import com.obnerex.community.enhanceddomain.EnhancedDomainManager
import com.obnerex.community.faultcheck.TestConnectionResult
import com.obnerex.community.faultcheck.testConnection
import com.obnerex.community.uri.SlashSValidator
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UrlTestManagerImpl(
    private val context: Context,
    private val enhancedDomainManager: EnhancedDomainManager,
) : UrlTestManager {

    override suspend fun test(
        url: String?,
        convertTo: UrlType,
        slashSValidator: SlashSValidator,
    ): TestUrlResult {
        // Null gives the same Empty error that testUrl gives for blank text, so callers handle
        // both in one branch.
        if (url == null) return TestUrlResult.Error.Empty
        // testUrl blocks on the network, so it runs on the IO dispatcher and the calling thread
        // stays free.
        val result = withContext(Dispatchers.IO) {
            url.testUrl(convertTo, slashSValidator)
        }
        return if (result is TestUrlResult.Success) {
            TestUrlResult.Success(performEnhancedDomainTest(result.url))
        } else {
            result
        }
    }

    private suspend fun performEnhancedDomainTest(url: URI): URI {
        return enhancedDomainManager.testUrl(context, url)
    }
}

/**
 * Tests this URL (https when it names no scheme): the /s rule of [slashSValidator], then a
 * connection to the URL converted to [convertTo]. Blocks on the network.
 */
internal fun String.testUrl(convertTo: UrlType, slashSValidator: SlashSValidator): TestUrlResult {
    if (isBlank()) return TestUrlResult.Error.Empty
    val url = try {
        URI(if (contains("://")) trim() else "https://${trim()}").also { it.toURL() }
    } catch (e: Exception) {
        return TestUrlResult.Error.Invalid
    }
    val validation = slashSValidator.performValidation(url)
    // A validator error returns before any conversion or network access.
    if (validation is TestUrlResult.Error) return validation
    val converted = try {
        // The switch value is read once, at this moment. Any exception from the conversion, such
        // as the MalformedURLException or URISyntaxException declared by UrlType.convert, becomes
        // Invalid.
        convertTo.convert(url, slashSValidator.isSlashSSwitchChecked().value)
    } catch (e: Exception) {
        return TestUrlResult.Error.Invalid
    }
    // A failed connection keeps both the converted URL and the connection error, so the caller can
    // show which address failed and why.
    return when (val result = testConnection(converted)) {
        TestConnectionResult.Success -> TestUrlResult.Success(converted)
        is TestConnectionResult.Error -> TestUrlResult.Error.TestConnectionFailed(converted, result)
    }
}
