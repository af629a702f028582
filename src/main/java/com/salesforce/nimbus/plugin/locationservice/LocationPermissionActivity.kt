/*
 * Runs the location permission flow as a short-lived screen and reports back through its activity
 * result: RESULT_OK on success, or RESULT_CANCELED with a FAILURE_CODE extra. On creation it
 * checks whether the GPS provider is on. If it is, the activity asks for the coarse and fine
 * permissions. If not, it asks Play services to check the location settings, which may show a
 * resolution dialog whose answer comes back through onActivityResult. Both paths end in
 * handleActivityResult or the permission callback, which finish the activity with a result or show
 * a rationale dialog that asks again. A DONT_ASK_AGAIN flag in private shared preferences is set
 * after a lasting denial and makes later runs fail at once without prompting.
 */
package com.salesforce.nimbus.plugin.locationservice

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Window
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient

class LocationPermissionActivity : AppCompatActivity() {

  /**
   * Supplies the permission array to request, plus the rationale and granted checks that this
   * activity relies on.
   */
  internal var permTypeCoarseFine = PermissionType.CoarseFine()
  /**
   * Assigned in initOnCreate; askAndExecute and the permission callback read it, so neither may
   * run before that.
   */
  internal lateinit var sharedPreferences: SharedPreferences
  internal var settingsClient: SettingsClient? = null

  /**
   * Registered while the activity is being constructed, because the result API requires
   * registration before the activity reaches STARTED.
   */
  private val requestBasicLocationPermissions =
    registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions
      -> handleBasicLocationPermissionsResult(permissions) }

   /**
    * This is where we actually request the permissions from the OS.
    */
  internal fun launchRequestBasicLocationPermissions(perms: Array<String>) {
    requestBasicLocationPermissions.launch(perms)

  }

  /**
   * Handles the OS response of permissions results.
   */
  internal fun handleBasicLocationPermissionsResult(permissions: Map<String, Boolean>) {
    when {
      // An empty result map means the request was interrupted: nothing was granted, and it is no
      // lasting denial.
      permissions.isEmpty() -> returnFailResult(LocationServiceFailureCode.USER_DENIED_PERMISSION)
      permissions.entries.all { it.value } -> {
        // Permission is granted. Continue the action
        returnSuccessResult()
      }
      // Reached only when some permission was refused and the system says a rationale should be
      // shown, so the user gets an explanation before a second request.
      permTypeCoarseFine.shouldShowRequestPermissionRationale(this) -> {
        // do a dialog explicitly saying WHY, then launch the request again
        showEducationalDialog()
      }
      else -> {
        // handle permanently denied permissions:
        if (sharedPreferences.getBoolean(DONT_ASK_AGAIN, false) == false) {
          // Records the lasting denial so that askAndExecute fails later runs straight away with
          // USER_DISABLED_PERMISSION; nothing in this file clears the flag.
          val edit = sharedPreferences.edit()
          edit.putBoolean(DONT_ASK_AGAIN, true)
          // commit writes synchronously, so the flag is stored before the activity finishes.
          edit.commit()
        }
        returnFailResult(LocationServiceFailureCode.USER_DENIED_PERMISSION)
      }
    }
  }

  private fun returnSuccessResult() {
    setResult(Activity.RESULT_OK)
    finish()
  }

  private fun returnFailResult(failureCode: LocationServiceFailureCode) {
    val returnIntent = Intent()
    // The fragment turns this string back into a code with LocationServiceFailureCode.valueOf, so
    // the two must match.
    returnIntent.putExtra(FAILURE_CODE, failureCode.toString())
    setResult(Activity.RESULT_CANCELED, returnIntent)
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
    initOnCreate()
  }

  internal fun initOnCreate() {
    sharedPreferences = getSharedPreferences(LOCATION_PERMISSION_ACTIVITY, Context.MODE_PRIVATE)
    // When the GPS provider is already on, the settings check is skipped and the permission
    // request follows directly, unless the user earlier refused for good.
    when {
      LocationPermissionUtils.isLocationServiceEnabled(this) -> {
        askAndExecute {
          launchRequestBasicLocationPermissions(permTypeCoarseFine.getPerms())
        }
      }
      else -> {
        checkHardwareLocationServiceEnabled()
      }
    }
  }

  private fun showEducationalDialog() {
    val title = this.getResources().getString(R.string.permissionRequired)
    val message = this.getResources().getString(R.string.educationalLocationPermissionFineCoarse)
    showAlertDialog(title, message)
  }

  internal fun showAlertDialog(title: CharSequence, message: CharSequence) {
    val positiveClick = { dialog: DialogInterface, _: Int ->
      dialog.dismiss()

      //launch request again from here
      launchRequestBasicLocationPermissions(permTypeCoarseFine.getPerms())
    }

    val negativeClick = { dialog: DialogInterface, _: Int ->
      dialog.dismiss()
      //clicking cancel still is treated as a "denied permissions" edge case, since this is the 1st time we are asking.
      returnFailResult(LocationServiceFailureCode.USER_DENIED_PERMISSION)
    }
    AlertDialog.Builder(this)
      .setTitle(title)
      .setMessage(message)
      .setPositiveButton(R.string.goToSettings, positiveClick)
      .setNegativeButton(R.string.cancel, negativeClick).create().show()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    handleActivityResult(requestCode, resultCode)
  }

  /**
   * Entered from the settings resolution dialog, and also directly with RESULT_OK when the
   * settings check needed no resolution; any other request code is ignored and leaves the activity
   * open.
   */
  internal fun handleActivityResult(requestCode: Int, resultCode: Int) {
    if (requestCode == CHECK_LOCATION_SERVICE_ENABLED) {
      if (resultCode == RESULT_OK) {
         // Permissions may already be held once location is switched on, and in that case no
         // prompt is shown.
         if(permTypeCoarseFine.isGranted(this)) {
          returnSuccessResult()
        } else {
          askAndExecute {
            launchRequestBasicLocationPermissions(permTypeCoarseFine.getPerms())
          }
        }
      } else {
          //resultCode != RESULT_OK Simply return fail result.
          returnFailResult(LocationServiceFailureCode.LOCATION_SERVICE_DISABLED)
        }
     }
  }

   private fun askAndExecute(block: () -> Unit) {
    // Defaults to false, so a first run always reaches block.
    val dontAskAgain = sharedPreferences.getBoolean(DONT_ASK_AGAIN, false)
    if (dontAskAgain) {
      returnFailResult(LocationServiceFailureCode.USER_DISABLED_PERMISSION)
    } else
      block()
  }

  private fun checkHardwareLocationServiceEnabled() {
    // The settings are checked against a high-accuracy request, and setAlwaysShow asks Play
    // services to show its resolution dialog.
    val locationRequest = LocationRequest.create().apply {
      priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }
    val builder = LocationSettingsRequest.Builder()
      .setAlwaysShow(true)
      .addLocationRequest(locationRequest)
    // A client assigned beforehand is kept; otherwise one is created here and reused on later
    // calls.
    if (settingsClient == null) {
      settingsClient = LocationServices.getSettingsClient(this)
    }
    val task = settingsClient!!.checkLocationSettings(builder.build())
    // Settings that are already satisfied go on as a successful resolution would.
    task.addOnSuccessListener { handleActivityResult(CHECK_LOCATION_SERVICE_ENABLED, RESULT_OK) }
    task.addOnFailureListener { exception ->
      if ((exception as ApiException).statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
        try {
          // Location Settings not satisfied, but this can be fixed by showing the user a dialog.
          val resolvable = exception as ResolvableApiException
          // The user's answer returns through onActivityResult with this request code and lands in
          // handleActivityResult.
          resolvable.startResolutionForResult(this,LocationPermissionActivity.CHECK_LOCATION_SERVICE_ENABLED)
        } catch (sendEx: java.lang.Exception) {
         returnFailResult(LocationServiceFailureCode.LOCATION_SERVICE_DISABLED)
        }
      } else {
        returnFailResult(LocationServiceFailureCode.LOCATION_SERVICE_DISABLED)
      }
    }
  }

  companion object {
    private const val DONT_ASK_AGAIN = "DONT_ASK_AGAIN"
    const val LOCATION_PERMISSION_ACTIVITY = "LOCATION_PERMISSION_ACTIVITY"
    /**
     * Request code that tells handleActivityResult the result came from the location settings
     * check.
     */
    internal const val CHECK_LOCATION_SERVICE_ENABLED = 5678
    const val FAILURE_CODE = "FAILURE_CODE"
  }
}
