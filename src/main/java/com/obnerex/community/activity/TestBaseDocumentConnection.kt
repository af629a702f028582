/*
 * Tests the connection to the activity's unauthenticated start page. The URI constructor throws
 * URISyntaxException if that address is malformed.
 */
package com.obnerex.community.activity

import com.obnerex.community.faultcheck.TestConnectionResult
import com.obnerex.community.faultcheck.testConnection
import java.net.URI

internal fun testBaseDocumentConnection(activity: CommunitiesWebviewActivity): TestConnectionResult {
    return testConnection(URI(activity.unauthenticatedStartPage))
}
