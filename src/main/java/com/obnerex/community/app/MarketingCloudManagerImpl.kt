/*
 * Sets up the Marketing Cloud push SDK for the entry chosen by a MarketingCloudKey and reports
 * progress through the status flow. enable first deletes the named Firebase app, then emits
 * Enabled and perhaps DelayedRegistration, then runs initIfNeeded. initIfNeeded may wait for
 * login, creates a named Firebase app if the default instance is missing, and configures SFMCSdk.
 * It then fetches the Firebase token, retrying on IOException, and hands the token to the push
 * module. Only after that does it set the contact key and emit Ready. The isReady and isDelayed
 * flags mirror the status flow and gate the geofence and contact key calls, so those calls act
 * only after enable has finished.
 */
package com.obnerex.community.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.obnerex.community.R
import com.obnerex.community.ailtn.buildErrorEvent
import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setErrorReason
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.model.User
import com.obnerex.community.push.MarketingCloudPushIntentProvider
import com.obnerex.community.sdk.CommunitySDKManager
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.CommunityUserManager
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkModuleConfig
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.MarketingCloud
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.MarketingCloudItems
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retryWhen

/**
 * Marker calls such as mark, markWarn, start, end and endWarn are delegated to markerScope through
 * the MarkerScope implementation.
 */
class MarketingCloudManagerImpl(
    private val application: Application,
    private val sdkManager: CommunitySDKManager,
    private val userManager: CommunityUserManager,
    private val marketingCloudItems: MarketingCloudItems?,
    scope: CoroutineScope,
    private val markerScope: MarkerScope<GlobalMarker>,
    private val secretsManager: SecretsManager
) : MarketingCloudManager, MarkerScope<GlobalMarker> by markerScope {

    companion object {
        /**
         * Name of the secondary Firebase app that initIfNeeded creates; disable deletes the app
         * with this name and leaves every other app untouched.
         */
        private const val FIREBASE_APP_NAME = "MarketingCloudSdk"
        /**
         * Request code passed to requestPermissions; handlePermissionsResult ignores results
         * carrying any other code.
         */
        const val REQUEST_LOCATION_PERMISSIONS = 36693
    }

    /**
     * Holds the last contact key handed to the SDK; it stays null until updateContactKey's SDK
     * callback runs.
     */
    override val profileId = MutableStateFlow<String?>(null)
    /**
     * The flow has no replay, so a late collector misses earlier statuses; the four extra buffer
     * slots let emit return without waiting on a slow collector.
     */
    override val status = MutableSharedFlow<Status>(extraBufferCapacity = 4)

    /**
     * Both flags are written by the collector launched in init when it handles a status, not at
     * the moment of emit.
     */
    private var isDelayed = false
    private var isReady = false

    init {
        // Each status rewrites both flags: DelayedRegistration gives isDelayed=true and
        // isReady=false, Ready gives the reverse, and any other status clears both.
        status.onEach {
            isReady = it is Status.Ready
            isDelayed = it is Status.DelayedRegistration
        }.launchIn(scope)
    }

    /**
     * Disabled is emitted before the named Firebase app is deleted; if no app has that name,
     * nothing is deleted.
     */
    private suspend fun disable() {
        status.emit(Status.Disabled)
        FirebaseApp.getApps(application)
            .find { it.name == FIREBASE_APP_NAME }
            ?.delete()
    }

    /**
     * Returns false for a null key, for a key whose entry is not found, and for an entry whose
     * location setting is missing or not enabled.
     */
    override fun isGeofencingEnabled(key: MarketingCloudKey?) =
        key?.let { marketingCloudItems.first(it)?.location?.enabled == true } ?: false

    override suspend fun delayed(key: MarketingCloudKey?) {
        key ?: return
        // When the entry does not ask for delayed registration, nothing is emitted, so Enabled
        // remains the last status.
        if (marketingCloudItems.first(key)?.delayRegistrationUntilContactKeyIsSet == true) {
            status.emit(Status.DelayedRegistration(key))
        }
    }

    /**
     * Example: a key whose entry delays registration, with a logged-out user, emits Disabled,
     * Enabled, DelayedRegistration, and then DelayedRegistration again from initIfNeeded. A null
     * key stops after Disabled.
     */
    override suspend fun enable(key: MarketingCloudKey?) {
        disable()

        key ?: return
        status.emit(Status.Enabled(key))

        delayed(key)

        marketingCloudItems.first(key).initIfNeeded(key)
    }

    /**
     * Suspends until the token step ends and Ready is emitted; it returns early when the entry is
     * null or when registration must wait for login.
     */
    private suspend fun MarketingCloud?.initIfNeeded(key: MarketingCloudKey) {
        val marketingCloud = this ?: run {
            markWarn(GlobalMarker.MarketingCloudInitialized) {
                setErrorReason("Marketing Cloud not present")
            }
            status.emit(Status.NotPresent)
            return
        }

        if (marketingCloud.delayRegistrationUntilContactKeyIsSet == true) {
            // Need to wait until they are logged in to register
            val isLoggedIn = userManager.isLoggedIn.filterNotNull().first()
            if (!isLoggedIn) {
                markWarn(GlobalMarker.MarketingCloudInitialized) {
                    setErrorReason("delayRegistrationUntilContactKeyIsSet is true")
                }
                status.emit(Status.DelayedRegistration(key))
                return
            }
        }

        // The probe only detects a missing default instance through its IllegalStateException; on
        // any other outcome no named app is created.
        try {
            FirebaseInstanceId.getInstance()
        } catch (ise: IllegalStateException) {
            GlobalServices.logger.w("Firebase hasn't been initialized yet", ise)
            FirebaseApp.initializeApp(
                application,
                firebaseOptions(marketingCloud, key),
                FIREBASE_APP_NAME
            )
        }

        // Enable the marketing cloud SDK once we are logged in.
        SFMCSdk.configure(
            application,
            sfmcSdkModuleConfig(marketingCloud, isGeofencingEnabled(key))
        ) { initializationStatus ->
            runBlocking {
                // -1: initialization failed, 1: initialization succeeded
                when (initializationStatus.status) {
                    -1 ->
                        markError(GlobalMarker.MarketingCloudInitializationFailed) {
                            setErrorReason("Error initializing Marketing Cloud")
                        }
                    1 ->
                        mark(GlobalMarker.MarketingCloudInitialized)
                    else -> Unit
                }
            }
        }

        // Emits once the push token is handed to the push module, then closes (at once when there
        // is no token); collect below suspends until then, so the contact key and Ready come after.
        callbackFlow {
            // Every retry reruns this block, so the marker is started again and closed again by
            // end, endError or endWarn.
            start(GlobalMarker.MarketingCloudFirebaseTokenReceived)

            val token = try {
                // getToken runs on BackgroundScope's context rather than the caller's context.
                withContext(BackgroundScope.coroutineContext) {
                    FirebaseInstanceId.getInstance()
                        .getToken(
                            marketingCloud.firebase.senderId,
                            "FCM"
                        )
                }
            } catch (ex: Throwable) {
                GlobalServices.logger.e("Error initializing MarketingCloud", ex)
                // A network failure ends the flow with it, so retryWhen below tries again.
                if (ex is IOException) throw ex
                // Failures other than IOException become a null token and are not retried.
                null
            }

            if (token == null) {
                endError(GlobalMarker.MarketingCloudFirebaseTokenReceived) {
                    setEventAttributes(buildErrorEvent("Firebase token null"))
                }
                // Nothing more comes without a token, so the flow ends and the registration goes on.
                close()
            } else {
                end(GlobalMarker.MarketingCloudFirebaseTokenReceived) {
                    setEventAttributes(buildEventAttr())
                }

                // The flow stays open, held by awaitClose, until the push module's ready callback
                // sends the value and closes the channel.
                SFMCSdk.requestSdk { sdk ->
                    sdk.mp(object : PushModuleReadyListener {
                        override fun ready(sfmcModule: PushModuleInterface) {
                            // Configure push token
                            sfmcModule.pushMessageManager.setPushToken(token)
                            // This is the only element the flow ever sends; closing afterwards
                            // ends the flow, so collect returns.
                            trySendBlocking(true)
                            close()
                        }
                    })
                }
            }
            // Keeps the producer alive until one of the close calls; each path through this block
            // reaches a close or an exception.
            awaitClose()
        }.retryWhen { cause, attempt ->
            if (cause is IOException) {
                endWarn(GlobalMarker.MarketingCloudFirebaseTokenReceived) {
                    setEventAttributes(buildErrorEvent(cause))
                }
                delay(exponentialBackoff(attempt, 1_000L, 300_000L))
                true
            } else {
                // Any other cause is not retried: it propagates out of collect, so the contact key
                // is not set and Ready is not emitted.
                endError(GlobalMarker.MarketingCloudFirebaseTokenReceived) {
                    setEventAttributes(buildErrorEvent(cause))
                }
                false
            }
        }.collect()

        // Runs only after the token step, so the push module already has its token when the
        // profile id is set.
        updateContactKey()

        // Once the collector sees Ready, isReady becomes true and the geofence methods start
        // acting.
        status.emit(Status.Ready(key))
    }

    /**
     * Does nothing unless the last status was Ready or geofence messaging is already enabled.
     * Otherwise it asks for location permission if fine location is missing, or enables geofence
     * messaging at once.
     */
    override fun registerForGeofencePushIfNeeded(activity: Activity) {
        if (isReady) {
            SFMCSdk.requestSdk { sdk ->
                sdk.mp(object : PushModuleReadyListener {
                    override fun ready(module: PushModuleInterface) {
                        if (!module.regionMessageManager.isGeofenceMessagingEnabled) {
                            // Request permission from the user to enable
                            if (ActivityCompat.checkSelfPermission(
                                    activity,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                // From API 29, background location is requested together with fine
                                // location.
                                val permissions =
                                    if (Build.VERSION.SDK_INT >= 29) {
                                        arrayOf(
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                        )
                                    } else {
                                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                                    }

                                // The answer arrives through handlePermissionsResult with
                                // REQUEST_LOCATION_PERMISSIONS.
                                ActivityCompat
                                    .requestPermissions(
                                        activity,
                                        permissions,
                                        REQUEST_LOCATION_PERMISSIONS
                                    )
                            } else {
                                module.regionMessageManager.enableGeofenceMessaging()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Enables geofence messaging only when Ready, when the code matches and when every result is
     * granted; an empty grantResults array also passes the all check.
     */
    override fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (isReady) {
            if (requestCode == REQUEST_LOCATION_PERMISSIONS &&
                grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            ) {
                SFMCSdk.requestSdk { sdk ->
                    sdk.mp(object : PushModuleReadyListener {
                        override fun ready(module: PushModuleInterface) {
                            module.regionMessageManager.enableGeofenceMessaging()
                        }
                    })
                }
            }
        }
    }

    override fun updateContactKey() {
        // Sets the Marketing Cloud profile id from the contact id, the user/org id or the device id
        val isDelayedContactKey = isDelayed && userManager.user !is User.LoggedIn
        GlobalServices.logger.i("MarketingCloud: Should delay $isDelayedContactKey")
        if (!isDelayedContactKey) {
            SFMCSdk.requestSdk { sfmcSdk ->
                val contactKey = when (val user = userManager.user) {
                    is User.LoggedIn -> {
                        val msdkUser = UserAccount(user.bundle)
                        // runBlocking holds the SDK callback thread until the contact id lookup
                        // returns. Example: a null contact id with userId 005A and orgId 00DB
                        // gives the key 005A_00DB.
                        val contactId = runBlocking { getContactIdIfAvailable(msdkUser.userId) }
                        val loggedInKey = contactId ?: "${msdkUser.userId}_${msdkUser.orgId}"
                        val isFinalContactKeyContactId = contactId != null
                        GlobalServices.logger.i("Final profileId is contactId: $isFinalContactKeyContactId")
                        // Markers are launched separately so the SDK callback does not suspend for
                        // them.
                        GlobalServices.globalLaunch {
                            mark(GlobalMarker.MarketingCloudContactIdAvailable) {
                                if (!isFinalContactKeyContactId) {
                                    setErrorReason("Final profileId is not a contactId")
                                }
                            }
                        }
                        loggedInKey
                    }
                    is User.Guest -> {
                        // Guests are keyed by device, for example community:abc for deviceId abc.
                        val guestKey = "community:${sdkManager.deviceId}"
                        GlobalServices.logger.i("Final profileId is guest/community prefixed")
                        GlobalServices.globalLaunch {
                            mark(GlobalMarker.MarketingCloudContactIdAvailable) {
                                setErrorReason("Final profileId is guest/community prefixed")
                            }
                        }
                        guestKey
                    }
                }

                // The same key goes to the SDK identity and to profileId, so profileId collectors
                // see exactly what the SDK received.
                sfmcSdk.identity.setProfileId(contactKey)
                profileId.value = contactKey
            }
        }
    }

    /**
     * Example: facadeKey prod looks up MARKETING_CLOUD_FIREBASE_API_KEY_PROD. A missing secret
     * throws at the !! and aborts initIfNeeded before SFMCSdk is configured.
     */
    private fun firebaseOptions(
        marketingCloud: MarketingCloud,
        marketingCloudKey: MarketingCloudKey
    ): FirebaseOptions {
        return FirebaseOptions.Builder()
            .setApplicationId(marketingCloud.firebase.applicationId)
            .setApiKey(
                secretsManager.get(
                    "MARKETING_CLOUD_FIREBASE_API_KEY_${marketingCloudKey.facadeKey.uppercase()}"
                )!!
            )
            .setProjectId(marketingCloud.firebase.projectId)
            .build()
    }

    /**
     * isDelayed is read when this is built, so it reflects the statuses the init collector has
     * handled by then; geofencing comes from isGeofencingEnabled.
     */
    private fun sfmcSdkModuleConfig(
        marketingCloud: MarketingCloud,
        geofencing: Boolean
    ) = SFMCSdkModuleConfig.Builder().also {
        it.setPushModuleConfig(
            MarketingCloudConfig.builder()
                .setDelayRegistrationUntilContactKeyIsSet(isDelayed)
                .setApplicationId(marketingCloud.pushApp.appId.toString())
                .setAccessToken(marketingCloud.pushApp.accessToken)
                .setMarketingCloudServerUrl(marketingCloud.pushApp.serverUrl.toString())
                .setMid(marketingCloud.pushApp.mid)
                .setAnalyticsEnabled(true)
                .setGeofencingEnabled(geofencing)
                .setNotificationCustomizationOptions(
                    NotificationCustomizationOptions.create(
                        R.drawable.ic_push_notification,
                        MarketingCloudPushIntentProvider(),
                        null
                    )
                )
                .build(application)
        )
    }.build()
}
