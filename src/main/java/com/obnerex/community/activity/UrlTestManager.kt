/*
 * Declares one suspend URL test whose defaults do no conversion (UrlType.Any) and use the app-wide
 * GlobalServices.slashSValidator.
 */
package com.obnerex.community.activity

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.uri.SlashSValidator

interface UrlTestManager {

    suspend fun test(
        url: String?, convertTo: UrlType = UrlType.Any,
        slashSValidator: SlashSValidator = GlobalServices.slashSValidator
    ): TestUrlResult

}
