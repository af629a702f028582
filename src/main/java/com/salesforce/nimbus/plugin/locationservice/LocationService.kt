/*
 * Serves location requests from the Nimbus bridge. Each call runs the enablement check first, then
 * wraps a shared fused location client in a job. The job either runs at once or waits in
 * pendingJobsOnPermission while a headless LocationPermissionFragment is added and asked to launch
 * the permission flow. Every job reports through handlePositionResults, which logs the outcome,
 * ends the Nimbus task and invokes the caller's callback. Watch jobs are kept by id in
 * runningJobs, so stopWatchingPosition, ON_DESTROY and runtime cleanup can cancel them.
 */
package com.salesforce.nimbus.plugin.locationservice

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.salesforce.nimbus.BindablePlugin
import com.salesforce.nimbus.PluginMethodBinding
import com.salesforce.nimbus.Runtime
import com.salesforce.nimbus.SerializablePluginMethodBinding
import com.salesforce.nimbus.platform.EnablementCheckResult
import com.salesforce.nimbus.platform.NimbusLogLevel
import com.salesforce.nimbus.platform.NimbusLogger
import com.salesforce.nimbus.platform.NimbusLoggerUtils
import com.salesforce.nimbus.platform.NimbusNativeService
import com.salesforce.nimbus.plugin.locationservice.job.GetCurrentPositionJob
import com.salesforce.nimbus.plugin.locationservice.job.Job
import com.salesforce.nimbus.plugin.locationservice.job.WatchPositionJob
import java.util.Collections

/**
 * An implementation of the LocationService caxiom
 */
public class LocationService public constructor(
    context: Context,
    fragmentManagerResolver: () -> FragmentManager,
    loggerDelegate: NimbusLogger?,
) : LocationServiceInterface, BindablePlugin, NimbusNativeService, LifecycleEventObserver {

    override var enablementCheck: ((Map<String, Any>, (EnablementCheckResult) -> Unit) -> Unit)? = null

    public override val pluginId: String = "LocationService"

    public override val pluginVersion: String? = NimbusLoggerUtils.getPluginVersion(context, LocationService::class.java)

    /**
     * Created by the first job that needs it and reused by later jobs; it stays null until a call
     * passes the enablement check.
     */
    internal var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * The application context is kept rather than the given one, so the service does not hold on
     * to an Activity.
     */
    val appContext: Context = context.applicationContext

    /** The [FragmentManager] callback to add fragment */
    private val fragmentManagerCallback: () -> FragmentManager = fragmentManagerResolver
    /**
     * Assigned only in addLocationPermissionFragment, when no fragment with the tag exists yet;
     * reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var locationPermissionFragment: LocationPermissionFragment

    /**
     * location permission flow's state management.
     */
    val pendingJobsOnPermission: MutableMap<Int, Job> = Collections.synchronizedMap(mutableMapOf())
    /**
     * Holds only watch jobs that have started running, keyed by jobId; one-shot position jobs are
     * never stored here.
     */
    val runningJobs: MutableMap<Int, Job> = Collections.synchronizedMap(mutableMapOf())

    override var loggerDelegate: NimbusLogger? = loggerDelegate

    override val pluginName: String = "locationService"

    /**
     * Lazy because the method references capture this instance, and the list is built once on
     * first access.
     */
    override val boundMethods: List<PluginMethodBinding<Any>> by lazy {
        listOf(
            SerializablePluginMethodBinding(::getCurrentPosition),
            SerializablePluginMethodBinding(::startWatchingPosition),
            SerializablePluginMethodBinding(::stopWatchingPosition)
        )
    }

    /**
     * Returns the current location that is wrapped in a [LocationResult]
     * @param options the options to control location retrieval
     * @param callback what to do with the LocationResult after it's been retrieved.
     */
    override fun getCurrentPosition(options: LocationServiceOptions?, callback: LocationResultCallback) {
        nimbusTaskStarted(GET_CURRENT_POSITION_TASK_NAME)
        // The task name goes into the check's input map so the check can tell the three operations
        // apart.
        val enablementCheckResult = serviceIsEnabled(mapOf("PluginTaskName" to GET_CURRENT_POSITION_TASK_NAME))
        if (!enablementCheckResult.enabled) {
            handlePositionResults(
                GET_CURRENT_POSITION_TASK_NAME,
                null,
                LocationServiceFailure.serviceNotEnabled(appContext, enablementCheckResult.error),
                callback
            )
        } else {
            // The job's completion lambda captures this call's callback, so each request reports
            // only to its own caller.
            val job = GetCurrentPositionJob(
                fusedLocationClient ?: LocationServices.getFusedLocationProviderClient(appContext).also { fusedLocationClient = it },
                options, appContext
            ) { result, error ->
                handlePositionResults(GET_CURRENT_POSITION_TASK_NAME, result, error, callback)
            }
            // Without every location permission the job is only parked here; this method does not
            // run it in that branch.
            if (!LocationPermissionUtils.hasAllLocationPerms(appContext)) {
                // add job to pending state
                pendingJobsOnPermission[job.jobId] = job
                // handle permission specific cases
                addLocationPermissionFragment {
                    // Runs once the fragment transaction commits, or at once when a fragment with
                    // the tag is already present.
                    locationPermissionFragment.launchLocationPermissionActivity()
                }
            } else {
                /**
                 * for [GetCurrentPositionJob] we don't need to keep track of
                 * the running jobs.
                 */
                job.run()
            }
        }
    }

    /**
     * Starts watching for the current location that is wrapped in a [LocationResult]
     * @param options the options to control location retrieval
     * @param callback what to do with the LocationResult after it's been retrieved.
     */
    override fun startWatchingPosition(
        options: LocationServiceOptions?,
        callback: LocationResultCallback
    ): WatchId {
        nimbusTaskStarted(START_WATCHING_POSITION_TASK_NAME)
        // Stays -1 when the service is disabled, so the caller gets -1 instead of a real watch id.
        var jobId: Int = -1
        val enablementCheckResult = serviceIsEnabled(mapOf("PluginTaskName" to START_WATCHING_POSITION_TASK_NAME))
        if (!enablementCheckResult.enabled) {
            handlePositionResults(
                START_WATCHING_POSITION_TASK_NAME,
                null,
                LocationServiceFailure.serviceNotEnabled(appContext, enablementCheckResult.error),
                callback
            )
        } else {
            val job = WatchPositionJob(
                fusedLocationClient ?: LocationServices.getFusedLocationProviderClient(appContext).also { fusedLocationClient = it },
                options,
                appContext
            ) { result, error ->
                handlePositionResults(START_WATCHING_POSITION_TASK_NAME, result, error, callback)
            }
            if (!LocationPermissionUtils.hasAllLocationPerms(appContext)) {
                pendingJobsOnPermission[job.jobId] = job
                // handle permission specific cases
                addLocationPermissionFragment {
                    locationPermissionFragment.launchLocationPermissionActivity()
                }
            } else {
                /**
                 * for [WatchPositionJob] we need to keep track of
                 * the running jobs.
                 */
                runningJobs[job.jobId] = job
                job.run()
            }
            // Returned both when the job runs and when it waits for permission, so a pending watch
            // can still be stopped with this id.
            jobId = job.jobId
        }

        return jobId
    }

    /**
     * Stops watching for the current location
     * @param watchId the int value returned from previous call to startWatchingPostion
     */
    override fun stopWatchingPosition(watchId: WatchId) {
        // Unlike the other two operations, the task is started only after the check passes; when
        // disabled this call is silent and neither map changes.
        val enablementCheckResult = serviceIsEnabled(mapOf("PluginTaskName" to STOP_WATCHING_POSITION_TASK_NAME))
        if (enablementCheckResult.enabled) {
            nimbusTaskStarted(STOP_WATCHING_POSITION_TASK_NAME)
            // The job is cleaned up before its entry is removed. A watch still waiting on the
            // permission flow is dropped from it. An unknown watchId leaves both maps unchanged.
            runningJobs[watchId]?.cleanup()
            runningJobs.remove(watchId)
            pendingJobsOnPermission.remove(watchId)
            nimbusTaskEnded(STOP_WATCHING_POSITION_TASK_NAME, null, null)
        }
    }

    /**
     * An error takes precedence over a result. When both are null, nothing is logged, the task is
     * not ended and the callback is not invoked.
     */
    private fun handlePositionResults(
        taskName: String,
        result: LocationResult?,
        error: LocationServiceFailure?,
        callback: LocationResultCallback
    ) {
        if (error != null) {
            log(taskName, "$taskName failed - ${error.localizedMessage}", NimbusLogLevel.ERROR)
            nimbusTaskEnded(taskName, null, error)
            callback.invoke(null, error)
        } else if (result != null) {
            log(taskName, "$taskName succeeded", NimbusLogLevel.INFO)
            nimbusTaskEnded(taskName, null, null)
            callback.invoke(result, null)
        }
    }

    /**
     * [BindablePlugin.cleanup] implementation
     */
    override fun <JavascriptEngine : Any?, EncodedType : Any?> cleanup(runtime: Runtime<JavascriptEngine, EncodedType>) {
        // The inherited cleanup runs first, then every job this service tracks is released.
        super.cleanup(runtime)
        cleanupJobs()
    }

    /**
     * [LifecycleEventObserver] implementation
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Cleans up each running watch but leaves its entry in runningJobs and does not touch
        // pending jobs; cleanupJobs is what empties both maps.
        if (event == Lifecycle.Event.ON_DESTROY) {
            runningJobs.forEach { (_, job) ->
                job.cleanup()
            }
        }
    }

    /**
     * helper method to add LocationPermissionFragment
     */
    private fun addLocationPermissionFragment(block: () -> Unit = {}) {
        // The resolver is called on every use, so the FragmentManager current at that moment is
        // used instead of one captured at construction.
        fragmentManagerCallback().apply {
            val fragment = findFragmentByTag(LocationPermissionFragment.TAG)
            if (fragment == null) {
                locationPermissionFragment = LocationPermissionFragment.newInstance(this@LocationService)
                // runOnCommit delays block until the add has been applied, so the permission
                // activity is launched from a fragment that is already attached.
                beginTransaction().add(locationPermissionFragment, LocationPermissionFragment.TAG).runOnCommit {
                    block()
                }.commit()
            } else {
                block()
            }
        }
    }

    /**
     * helper method to remove LocationPermissionFragment
     */
    fun removeLocationPermissionFragment() {
        fragmentManagerCallback().apply {
            val fragment = findFragmentByTag(LocationPermissionFragment.TAG)
            // Removes the tagged fragment only if it is the same instance this service created.
            if (fragment == locationPermissionFragment) {
                beginTransaction().remove(locationPermissionFragment).commit()
            }
        }
    }

    /**
     * Pending jobs are dropped without cleanup and without calling their callbacks. Running jobs
     * are cleaned up first and only then cleared.
     */
    private fun cleanupJobs() {
        // cleanup pending jobs
        pendingJobsOnPermission.clear()

        // clean up running jobs
        runningJobs.forEach { (_, job) ->
            job.cleanup()
        }
        runningJobs.clear()
    }

    /**
     * The task names are passed to nimbusTaskStarted, nimbusTaskEnded and the logs, and as the
     * "PluginTaskName" value in the enablement check.
     */
    public companion object {
        internal const val GET_CURRENT_POSITION_TASK_NAME = "GetCurrentPosition"
        internal const val START_WATCHING_POSITION_TASK_NAME = "StartWatchingPosition"
        internal const val STOP_WATCHING_POSITION_TASK_NAME = "StopWatchingPosition"
        internal const val LOCATION_JOB_TYPE = "LocationJobType"
    }
}
