/*
 * Looks up the given user's User record through the REST API on the network coroutine context and
 * turns its ContactId field into a ContactId value, holding null when the field is absent.
 */
package com.obnerex.community.app

import com.obnerex.community.scopes.NetworkScope
import com.obnerex.community.service.OkHttpRestService
import com.salesforce.androidsdk.rest.ApiVersionStrings
import com.salesforce.androidsdk.rest.RestRequest
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

suspend fun getContactIdIfAvailable(
    userId: String,
    restService: OkHttpRestService = GlobalServices.okHttpRestService
): ContactId = withContext(NetworkScope.coroutineContext) {
    var contactId: String? = null
    val relativePath = ApiVersionStrings.getBaseSObjectPath() + "user/" + userId
    val restClient = GlobalServices.userManager.getRestClient()
    try {
        val restRequest =
            RestRequest(
                RestRequest.RestMethod.GET,
                relativePath
            )
        val request = restClient.buildRequest(restRequest)
        // The rest service is pointed at the OkHttp client of the user manager's rest client, the
        // same client that built the request, and the returned service sends it.
        val okHttpRestService = restService.withClient(restClient.okHttpClient)
        val result =
            okHttpRestService.sendSyncForString(request)
        contactId =
            JSONObject(result.data).optString(
                "ContactId",
                ""
            )
    } catch (e: JSONException) {
        GlobalServices.logger.i("Error getting contactId")
    }
    // An empty string, the text "null" in any letter case, or a failed JSON parse all end as a
    // null id; exceptions other than JSONException are not caught here and reach the caller.
    if (contactId.isNullOrEmpty() || contactId.equals("null", true)) {
        contactId = null
    }
    GlobalServices.logger.i("contactIdAvailable=${contactId != null}")
    return@withContext ContactId(contactId)
}
