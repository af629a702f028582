/*
 * Builds one diagnostic text from a metadata entry and the file log of every SalesforceLogger
 * component. consumeUnified puts the metadata first, drops the smartsync and smartstore entries,
 * adds a start header to each entry, truncates the list and joins it. getErrorAttachment blocks on
 * consumeUnified with a 7,000,000 limit to make the text attachment. Reading a component's file
 * also removes it, so a log that one call returns does not appear in later calls.
 */
package com.obnerex.community.feedback

import android.app.Application

import com.meltafen.facade.extensions.BuildTypeX
import com.meltafen.facade.extensions.buildTypeX
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.obnerex.community.playground.PlaygroundManager
import com.obnerex.community.scopes.FileScope
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.CommunityUserManager
import com.salesforce.androidsdk.analytics.logger.SalesforceLogger
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3

import java.util.Locale

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class CommunityLocalLogConsumer(
    private val application: Application,
    private val facade: AndroidFacade3,
    private val userManager: CommunityUserManager,
    private val playgroundManager: PlaygroundManager
) : LocalLogConsumer {

    /**
     * Gives an empty list when there are no components; a component is skipped when it has no
     * logger or its read throws. Its lines are joined with "\n".
     */
    private suspend fun consumeLogs() = withContext(FileScope.coroutineContext) {
        SalesforceLogger.getComponents()?.mapNotNull { component ->
            SalesforceLogger.getLogger(component, application)
                ?.let { logger ->
                    runCatching { logger.getFileLogger().readAndRemoveFileAsList() }
                        .getOrNull()?.joinToString(separator = "\n")?.let { data ->
                            LocalLog(
                                name = component,
                                data = data
                            )
                        }
                }
        } ?: emptyList()
    }

    private suspend fun metadataLogs(): List<LocalLog> {
        val commitHash = "384f18b"
        // A null build type is reported as "Branded".
        val buildType = facade.buildType ?: "Branded"
        // For Playground, first() suspends until the active-site flow emits; a null site gives "No
        // community set".
        val communityURL = when (val buildTypeX = facade.buildTypeX) {
            is BuildTypeX.Playground -> AppServices.sites.active.first()?.url
                ?: "No community set"
            is BuildTypeX.Publisher -> "${buildTypeX.communityServer.url}"
        }

        val userState = userManager.authState

        // Publisher builds take the id from the REST client's info rather than from the active
        // site.
        val activeCommunity = when (facade.buildTypeX) {
            is BuildTypeX.Playground -> AppServices.sites.active.first()?.id
                ?: "No community set"
            is BuildTypeX.Publisher -> userManager.getRestClient().clientInfo.communityId
        }

        // trimMargin strips everything up to each "|", and the lone "|" line leaves the text
        // ending in a newline.
        return listOf(
            LocalLog(
                name = "Metadata",
                data = """
            |Build commit: $commitHash
            |Build type: $buildType
            |Community URL: $communityURL
            |Is build local: true
            |Build user: null
            |Build date: 2023-05-19T15:43:07.339473Z
            |User state: $userState
            |Community id: $activeCommunity
            |
            """.trimMargin()
            )
        )
    }

    override suspend fun consumeUnified(maxBytesFromEnd: Int?): String = withContext(FileScope.coroutineContext) {
        buildString {
            // Metadata comes first, so it heads the output.
            val unfilteredLogs = metadataLogs() + consumeLogs()

            // Names are lowercased with Locale.US, so "SmartStore" is dropped too.
            val logs = unfilteredLogs.filterNot {
                it.name.lowercase(Locale.US) in arrayOf("smartsync", "smartstore")
            }.map {
                // For example, component "rest" becomes "--- START LOG: rest\n<data>\n". The
                // header is added before truncation, so it is part of what gets cut.
                LocalLog(
                    name = it.name,
                    data = "--- START LOG: ${it.name}\n" + it.data + "\n"
                )
            }.proportionalTruncateFromEnd(maxBytesFromEnd)

            // Each entry already ends in a newline, so no separator is added between entries.
            logs.forEach {
                append(it.data)
            }
        }
    }

    /**
     * The logs as the text attachment of a crash report, cut to App Center's size like an upload.
     */
    override fun getErrorAttachment(): ErrorAttachmentLog =
        ErrorAttachmentLog.attachmentWithText(runBlocking { consumeUnified(7_000_000) }, "logs.txt")
}
