/*
 * Drives the community download path against a local community server on the facade's port. signIn
 * gets tokens with a password grant, makes the signed-in user current and refreshes the user
 * manager; the processor then resolves a record id to a downloadable file through a client that
 * adds the bearer token, and the download manager either enqueues the file with the platform
 * DownloadManager or, for a logged-out user, asks for a login. The token and processor are lazy,
 * so sign-in and the wait for an active site happen only in tests that use them.
 */
package com.obnerex.community.downloads

import android.app.Activity
import android.app.DownloadManager
import android.content.DialogInterface
import android.os.Looper
import androidx.core.os.bundleOf
import com.obnerex.community.R
import com.obnerex.community.activity.FacadePortServer
import com.obnerex.community.activity.pumpUntil
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.OkHttpRestService
import com.obnerex.community.sfdcid.SfdcId
import com.salesforce.androidsdk.accounts.UserAccount
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDownloadManager

/** Signs alice in on the community at [base] as the app's current user; gives her access token. */
internal fun signIn(base: String): String {
    // A password grant for the test user; the reply must hold access_token, refresh_token, user_id
    // and org_id, or getString throws and the sign-in fails.
    val login = Request.Builder().url("$base/services/oauth2/token")
        .post(FormBody.Builder().add("grant_type", "password").add("username", "alice").build()).build()
    // use closes the response, and body!! fails the sign-in at once if the server sends no body.
    val tokens = JSONObject(OkHttpClient().newCall(login).execute().use { it.body!!.string() })
    // Login and instance server are both base, so the current account names the same local
    // community the tokens came from.
    GlobalServices.sdkManager.userAccountManager.setCurrentUser(UserAccount(bundleOf(
        UserAccount.AUTH_TOKEN to tokens.getString("access_token"), UserAccount.REFRESH_TOKEN to tokens.getString("refresh_token"),
        UserAccount.LOGIN_SERVER to base, UserAccount.INSTANCE_SERVER to base, UserAccount.USERNAME to "alice",
        UserAccount.USER_ID to tokens.getString("user_id"), UserAccount.ORG_ID to tokens.getString("org_id"),
    )))
    // The user manager is refreshed after the switch so that its state follows the new current
    // user before the token is returned.
    runBlocking { GlobalServices.userManager.refresh() }
    return tokens.getString("access_token")
}

@RunWith(RobolectricTestRunner::class)
class CommunityNativeDownloadManagerTest {
    /**
     * The class rule keeps the server up for every test in the class, so each test's lazy sign-in
     * can reach it.
     */
    companion object {
        /** The community of the site that the app stores from the facade. */
        @ClassRule
        @JvmField
        val server = FacadePortServer()
    }

    /**
     * A bare Activity built through Robolectric's lifecycle; it is the context for the processor,
     * the manager and the login dialog.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val base = "http://localhost:8765/community"

    /**
     * Lazy, so sign-in happens the first time a test needs the token, once per test instance.
     */
    private val token: String by lazy { signIn(base) }

    /** The files of the community on the stand-in server, asked with the user's bearer token. */
    private val processor by lazy {
        // Every request the processor makes carries the bearer header, because the REST service
        // below is given this client through withClient.
        val client = OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) }
            .build()
        // pumpUntil returns once the active site value is non-null, so the processor is not built
        // before a site is stored.
        pumpUntil { AppServices.sites.active.value }
        DownloadRequestProcessorImpl(activity, OkHttpRestService(GlobalServices.logger) {}.withClient(client), AppServices.sites, GlobalServices.markerScope)
    }

    /**
     * The token and login state are fixed state flows, so each test chooses whether the user
     * counts as logged in without touching the account.
     */
    private fun manager(loggedIn: Boolean) = CommunityNativeDownloadManager(
        activity, MutableStateFlow(token), MutableStateFlow(loggedIn), GlobalServices.markerScope, processor
    )

    /**
     * A getter, so each use reads the shadow of the activity's DownloadManager service afresh.
     */
    private val downloads get() = shadowOf(activity.getSystemService(DownloadManager::class.java))

    @Test
    fun contentDocumentIsEnqueuedWithItsNameAndTheBearerHeader() = runBlocking {
        val manager = manager(loggedIn = true)
        // The id passed in is not the one in the download URL below: the document id
        // 069000000000001 is resolved to the ContentVersion 068000000000001AAA, whose VersionData
        // is enqueued.
        assertTrue(manager.enqueue(SfdcId.from("069000000000001"), null))

        assertEquals(1, downloads.requestCount)
        // The request is looked up under id 0 or 1, whichever holds it; firstNotNullOf fails the
        // test if neither does.
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>((0L..1L).firstNotNullOf { downloads.getRequest(it) })
        assertEquals("Quarterly report", request.title)
        assertEquals("$base/services/data/v55.0/sobjects/ContentVersion/068000000000001AAA/VersionData", request.uri.toString())
        // The platform DownloadManager does the download, not the app's client, so the bearer
        // header must be on the request itself.
        assertTrue(request.requestHeaders.any { it.first == "Authorization" && it.second == "Bearer $token" })
        // replayCache holds the values kept for late collectors; here each flow kept one: a
        // download started and no login prompt.
        assertEquals(listOf(true), manager.hasDownloadStarted.replayCache)
        assertEquals(listOf(false), manager.shouldPromptForLogin.replayCache)
    }

    @Test
    fun loggedOutUserIsAskedToLogInAndNothingIsEnqueued() {
        val manager = manager(loggedIn = false)
        // With the login flow false, enqueue returns false and nothing reaches the
        // DownloadManager.
        assertFalse(runBlocking { manager.enqueue(SfdcId.from("069000000000001"), null) })
        assertEquals(0, downloads.requestCount)

        var loggingIn = false
        // The test plays the caller's part and shows the prompt only when the manager's kept value
        // asks for one; single fails if the manager kept no value or more than one.
        if (manager.shouldPromptForLogin.replayCache.single()) {
            activity.promptForLogin(R.string.download_log_in_message, onClickBlock = { loggingIn = true })
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.download_log_in_message), shadowOf(dialog).message)
        // The positive button's handler runs through the main looper, so idling the looper runs
        // onClickBlock before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(loggingIn)
    }

    @Test
    fun attachmentsAndDocumentsAreFoundAndUnknownOrMissingRecordsAreNot() = runBlocking {
        // An attachment id gives its file name and, in fileExtension, a MIME type rather than a
        // suffix.
        val attachment = processor.findFile(SfdcId.from("00P000000000001"), null) as FindDownloadableResult.Downloadable
        assertEquals("notes.txt" to "text/plain", attachment.name to attachment.fileExtension)
        val document = processor.findFile(SfdcId.from("015000000000001"), null) as FindDownloadableResult.Downloadable
        assertEquals("Price list", document.name)
        // This id resolves only when the second argument names a field, here Attachment; with null
        // it is an Error, as checked below.
        val article = processor.findFile(SfdcId.from("ka0000000000001"), "Attachment") as FindDownloadableResult.Downloadable
        assertEquals("faq.txt" to "text/plain", article.name to article.fileExtension)

        // An id of a kind with no file is Unsupported, while a file id the server lacks, or an
        // article whose field is not named, is an Error.
        assertTrue(processor.findFile(SfdcId.from("001000000000001"), null) is FindDownloadableResult.Unsupported)
        assertTrue(processor.findFile(SfdcId.from("069000000000002"), null) is FindDownloadableResult.Error)
        assertTrue(processor.findFile(SfdcId.from("ka0000000000001"), null) is FindDownloadableResult.Error)
        // enqueue turns an Error from the processor into false with no request, even for a
        // logged-in user.
        assertFalse(manager(loggedIn = true).enqueue(SfdcId.from("069000000000002"), null))
        assertEquals(0, downloads.requestCount)
    }
}
