/*
 * Sends one feedback upload to the App Center ingestion endpoint as two linked jobs: a synthetic
 * managed error and an error attachment carrying log text from LocalLogConsumer, both keyed by one
 * random id. An OkHttp interceptor adds the install-id and app-secret headers, taken from
 * AppCenter and the facade crash settings, to each request. upload builds the payload, posts it on
 * the network coroutine context and maps each outcome to an UploadResult. Each outcome also
 * records a GlobalMarker.FeedBackUploadedAppCenterLogs marker through the delegated MarkerScope.
 */
package com.obnerex.community.feedback

import android.app.Application
import android.os.Process
import android.os.SystemClock
import androidx.core.os.ConfigurationCompat
import com.microsoft.appcenter.AppCenter
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.mapper
import com.obnerex.community.data.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.scopes.NetworkScope
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.analytics.model.DeviceAppAttributes
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URI
import java.util.UUID

/**
 * mark and markError come from delegating MarkerScope to the injected markerScope, so markers are
 * recorded in that scope.
 */
class AppCenterLogUploader(
    private val application: Application,
    private val logger: Logger,
    private val facade: AndroidFacade3,
    private val localLogConsumer: LocalLogConsumer,
    markerScope: MarkerScope<GlobalMarker>
) : MarkerScope<GlobalMarker> by markerScope {

    /**
     * The interceptor runs on every call, so the install id is fetched again each time by blocking
     * on the AppCenter future; a missing appSecret sends an empty header rather than omitting it.
     */
    private val client =
        OkHttpClient()
            .newBuilder()
            .addInterceptor { chain ->
                val request =
                    chain.request()
                        .newBuilder()
                        .header(
                            "install-id",
                            AppCenter.getInstallId().get().toString()
                        )
                        .header(
                            "app-secret",
                            facade.features.crashes.appCenter?.appSecret?.toString() ?: ""
                        )
                        .build()
                // The request sent is the rebuilt copy that has both headers, not the original
                // chain request.
                chain.proceed(request)
            }
            .build()

    /**
     * Owner and app name are read once at construction and used only in the search link returned
     * on success.
     */
    private val ownerName = facade.features.crashes.appCenter?.owner
    private val appName = facade.features.crashes.appCenter?.name

    /**
     * A getter, so the attributes are fetched from SalesforceAnalyticsManager on each access;
     * upload reads them once per call.
     */
    private val deviceAttributes: DeviceAppAttributes
        get() = SalesforceAnalyticsManager.getDeviceAppAttributes()

    /**
     * Runs on NetworkScope's context because execute below blocks the thread until the server
     * answers.
     */
    suspend fun upload(): UploadResult =
        withContext(NetworkScope.coroutineContext) {
            // This one id serves as the error id, the user id, the attachment's errorId, the
            // marker's UploadErrorId and the query in the returned search link.
            val eventId = UUID.randomUUID()
            logger.i("About to upload AppCenter log with diagnostic id $eventId")

            // Any throw while building or sending the request lands in the outer catch and becomes
            // UploadResult.Error.
            val response =
                try {
                    withContext(NetworkScope.coroutineContext) {
                        // Logs through GlobalServices.logger and rethrows, so the outer catch
                        // still records the RequestError marker.
                        try {
                            val device =
                                deviceAttributes.let {
                                    // Only the first configured locale is used; the !! throws if
                                    // that slot is null, which ends as UploadResult.Error.
                                    UploadRequest.Device(
                                        appVersion = "11.0.1",
                                        appBuild = "110000001",
                                        osName = it.osName,
                                        osVersion = it.osVersion,
                                        model = it.deviceModel,
                                        locale =
                                            ConfigurationCompat.getLocales(
                                                application.resources.configuration
                                            )[0]!!
                                    )
                                }

                            // Both jobs share this wall-clock value; for example, now 1,000,000 ms
                            // with 30,000 ms since process start gives an appLaunchTimestamp of
                            // 970,000.
                            val time = System.currentTimeMillis()

                            // Approximate process start time: now less the time since the process started.
                            val processStartTime = time - (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())

                            // The attachment's errorId equals the managed error's id, so the
                            // server can link the attachment to that error.
                            val request =
                                UploadRequest(
                                    UploadRequest.ManagedError(
                                        timestamp = time,
                                        appLaunchTimestamp = processStartTime,
                                        id = eventId,
                                        processName = application.packageName,
                                        device = device,
                                        userId = eventId,
                                        exception =
                                            UploadRequest.ManagedError.ErrorException(
                                                type = "UploadLogByFeedback"
                                            )
                                    ),
                                    UploadRequest.ErrorAttachment(
                                        timestamp = time,
                                        errorId = eventId,
                                        data = localLogConsumer.consumeUnified(7_000_000),
                                        device = device
                                    )
                                )

                            // The payload has the form {"jobs":[managedError, errorAttachment]},
                            // with each job serialized through the shared mapper.
                            val payload = buildJsonObject {
                                with(request) {
                                    putJsonArray("jobs") {
                                        add(mapper.encodeToJsonElement(managedError))
                                        add(mapper.encodeToJsonElement(errorAttachment))
                                    }
                                }
                            }

                            client.newCall(
                                Request.Builder()
                                    .url("${facade.features.crashes.appCenter?.logUrl ?: "https://in.appcenter.ms"}/logs?Api-Version=1.0.0")
                                    .post(
                                        payload.toString().toRequestBody("application/json".toMediaType())
                                    )
                                    .build()
                            )
                                .execute()
                        } catch (e: Throwable) {
                            GlobalServices.logger.i("Failed to postJson", e)
                            throw e
                        }
                    }
                } catch (e: Throwable) {
                    // Marks failures that happen before any HTTP response exists, such as
                    // encoding, locale or connection errors.
                    markError(GlobalMarker.FeedBackUploadedAppCenterLogs) {
                        type = "RequestError"
                        data {
                            "Feedback" report {
                                this["UploadErrorId"] = eventId.toString()
                            }
                        }
                    }
                    logger.e("Unable upload AppCenter log with diagnostic id $eventId", e)
                    // The labeled return leaves the outer withContext, so this becomes upload's
                    // result.
                    return@withContext UploadResult.Error(e.message)
                }

            // The body is read to a string before the status check, so it has been consumed
            // whichever branch follows.
            val appCenterResponseString = response.body?.string()

            // A non-2xx status returns Error with the HTTP status message, without parsing the
            // body.
            if (!response.isSuccessful) {
                markError(GlobalMarker.FeedBackUploadedAppCenterLogs) {
                    type = "HTTPError"
                    data {
                        "Feedback" report mapOf("UploadErrorId" to eventId.toString())
                    }
                }
                logger.e("Unable upload AppCenter log with diagnostic id: ${response.message}")
                return@withContext UploadResult.Error(response.message)
            }

            // A missing body after a 2xx status is reported as ParseError with an
            // IllegalStateException, not as Error.
            if (appCenterResponseString == null) {
                markError(GlobalMarker.FeedBackUploadedAppCenterLogs) {
                    type = "EmptyResponse"
                    data {
                        "Feedback" report mapOf("UploadErrorId" to eventId.toString())
                    }
                }
                logger.e("Unable upload AppCenter log with diagnostic id $eventId due to an empty response from the endpoint.")
                return@withContext UploadResult.ParseError(IllegalStateException("Empty body."))
            }

            // A body that fails to decode as AppCenterResponse is caught below and turned into
            // ParseError.
            try {
                val appCenterResponse =
                    mapper.decodeFromString<AppCenterResponse>(appCenterResponseString)
                // On success, returns the event id together with a search link on appcenter.ms
                // filtered by that id.
                if (response.isSuccessful) {
                    mark(GlobalMarker.FeedBackUploadedAppCenterLogs) {
                        data {
                            "Feedback" report mapOf("UploadErrorId" to eventId.toString())
                        }
                    }
                    logger.i("Successfully upload AppCenter log with diagnostic id $eventId")
                    UploadResult.Ok(
                        eventId,
                        URI(
                            "https://appcenter.ms/orgs/${ownerName}/apps/${appName}/crashes/search?q=$eventId&filter="
                        )
                    )
                } else {
                    markError(GlobalMarker.FeedBackUploadedAppCenterLogs) {
                        type = "ResponseError"
                        data {
                            "Feedback" report mapOf("UploadErrorId" to eventId.toString())
                        }
                    }
                    logger.e("Unable upload AppCenter log with diagnostic id $eventId: ${appCenterResponse.status}")
                    UploadResult.Error(appCenterResponse.status)
                }
            } catch (e: Throwable) {
                // Marks decoding failures with type ParseError, separate from the HTTP and request
                // failure types.
                markError(GlobalMarker.FeedBackUploadedAppCenterLogs) {
                    type = "ParseError"
                    data {
                        "Feedback" report mapOf("UploadErrorId" to eventId.toString())
                    }
                }
                logger.e("Unable upload AppCenter log with diagnostic id $eventId", e)
                UploadResult.ParseError(e)
            }
        }
}
