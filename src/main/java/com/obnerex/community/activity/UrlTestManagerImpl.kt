package com.obnerex.community.activity

import android.content.Context
import com.obnerex.community.enhanceddomain.EnhancedDomainManager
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
        // A null URL fails as Empty without starting any parsing.
        if (url == null) return TestUrlResult.Error.Empty
        // Parsing and conversion run on the IO dispatcher, off the caller's thread.
        val result = withContext(Dispatchers.IO) {
            url.testUrl(convertTo, slashSValidator)
        }
        // Only a successful result goes through the enhanced-domain check. Errors are returned
        // unchanged.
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
