/*
 * Hosts the launcher that starts LocationPermissionActivity for a LocationService, and settles the
 * service's pending jobs with the activity's result. launchLocationPermissionActivity starts the
 * activity at most once until its result arrives. The result callback clears that guard and hands
 * the result to the companion's handleActivityResult. That method runs or fails the jobs held in
 * pendingJobsOnPermission and then asks the service to remove this fragment.
 */
package com.salesforce.nimbus.plugin.locationservice

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.salesforce.nimbus.plugin.locationservice.job.WatchPositionJob

class LocationPermissionFragment(private val locationService: LocationService) : Fragment() {
  
  /**
   * Blocks a second permission activity from starting while one is still showing; it is cleared
   * when a result arrives.
   */
  private var launched = false

 /**
  * Registered at construction, before the fragment is created, because the result API requires it.
  */
 private var launcher: ActivityResultLauncher<Intent> =  registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()) {
      result -> launched = false; handleActivityResult(result, locationService)
  }

  fun launchLocationPermissionActivity() {
    if(!launched) {
      val intent = Intent(locationService.appContext, LocationPermissionActivity::class.java)
      launched = true
      launcher.launch(intent)
    }
  }


  companion object {
    const val TAG = "LOCATION_PERMISSION_FRAGMENT"
    fun newInstance(locationService: LocationService) =
      LocationPermissionFragment(locationService)

    /**
     * Grant runs each pending job, putting watch jobs into runningJobs first. Cancel fails each
     * with the returned code. Any other code leaves pending jobs untouched, but the fragment is
     * still removed.
     */
    fun handleActivityResult(result: ActivityResult, locationService: LocationService) {
      if(result.resultCode == Activity.RESULT_OK) {
        // Removing through the iterator drops each entry as the loop walks the map.
        val iter = locationService.pendingJobsOnPermission.iterator()
        while(iter.hasNext()) {
          val entry = iter.next()
          val job = entry.value
          if (job is WatchPositionJob) locationService.runningJobs[entry.key] = job
          job.run()
          iter.remove()
        }
      } else  if(result.resultCode == Activity.RESULT_CANCELED) {
        val intent = result.data
        // When there is no intent or no extra, every job fails with UNKNOWN_REASON.
        val failure: String = intent?.getStringExtra(LocationPermissionActivity.FAILURE_CODE)?:LocationServiceFailureCode.UNKNOWN_REASON.toString()
        val iter = locationService.pendingJobsOnPermission.iterator()
        while(iter.hasNext()) {
          val entry = iter.next()
          val job = entry.value
          job.failToRun(LocationServiceFailureCode.valueOf(failure))
          iter.remove()
        }
      }
      locationService.removeLocationPermissionFragment()
    }
  }
}
