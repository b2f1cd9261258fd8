/*
 * Asks the user for read access to Health Connect data and reports the outcome to the caller as a
 * boolean "granted" extra on the result intent. onCreate checks the provider's SDK status. If the
 * provider is available, it launches the permission request for the set that buildPermissions
 * derives from the launching intent's include_* flags. If the provider needs an update, it opens
 * the store listing. Any other status ends at once. Every path calls setResult with RESULT_OK and
 * then finish, so callers must read "granted" instead of the result code. Both launchers are
 * registered as property initializers, which is early enough for the Activity Result API.
 */
package com.welletia

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord

class HealthConnectPermissionActivity : ComponentActivity() {
  /**
   * Package name passed to getSdkStatus and also used as the store listing id.
   */
  private val providerPackage = "com.google.android.apps.healthdata"

  /**
   * The store screen's outcome is ignored, so this always reports false, even if the provider gets
   * installed; the caller has to start this activity again to request permissions.
   */
  private val requestMarketInstall =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      setResult(Activity.RESULT_OK, Intent().putExtra("granted", false))
      finish()
    }

  private val requestPermissions =
    registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { result ->
      val required = buildPermissions()
      setResult(
        Activity.RESULT_OK,
        Intent().putExtra("granted", result.containsAll(required))
      )
      finish()
    }

  private fun buildPermissions(): Set<String> {
    // A null intent or a missing extra counts as false; include_all switches every group on.
    val includeAll = intent?.getBooleanExtra("include_all", false) == true
    val includeSteps = includeAll || intent?.getBooleanExtra("include_steps", false) == true
    val includeHeartRate = includeAll || intent?.getBooleanExtra("include_heart_rate", false) == true
    val includeSleep = includeAll || intent?.getBooleanExtra("include_sleep", false) == true
    val includeBody = includeAll || intent?.getBooleanExtra("include_body", false) == true
    val includeActivity = includeAll || intent?.getBooleanExtra("include_activity", false) == true
    val includeHydration = includeAll || intent?.getBooleanExtra("include_hydration", false) == true

    // A linked set keeps the request in insertion order and drops duplicates, such as steps being
    // added twice.
    return linkedSetOf<String>().apply {
      if (includeSteps) {
        add(HealthPermission.getReadPermission(StepsRecord::class))
      }
      if (includeHeartRate) {
        add(HealthPermission.getReadPermission(HeartRateRecord::class))
      }
      if (includeSleep) {
        add(HealthPermission.getReadPermission(SleepSessionRecord::class))
      }
      if (includeBody) {
        add(HealthPermission.getReadPermission(WeightRecord::class))
        add(HealthPermission.getReadPermission(HeightRecord::class))
      }
      if (includeActivity) {
        add(HealthPermission.getReadPermission(DistanceRecord::class))
        add(HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class))
      }
      if (includeHydration) {
        add(HealthPermission.getReadPermission(HydrationRecord::class))
      }
      // Fall back to steps when nothing was requested
      if (isEmpty()) {
        // Because of this fallback the launched set is never empty; an intent with no flags asks
        // only for steps read access.
        add(HealthPermission.getReadPermission(StepsRecord::class))
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    when (HealthConnectClient.getSdkStatus(this, providerPackage)) {
      HealthConnectClient.SDK_AVAILABLE -> {
        requestPermissions.launch(buildPermissions())
      }
      HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> {
        // This local intent shadows the activity's intent only inside this branch.
        val intent = Intent(Intent.ACTION_VIEW).apply {
          setPackage("com.android.vending")
          data = Uri.parse(
            "market://details?id=$providerPackage&url=healthconnect%3A%2F%2Fonboarding"
          )
          putExtra("overlay", true)
          putExtra("callerId", packageName)
        }
        requestMarketInstall.launch(intent)
      }
      else -> {
        // Any other status, such as the SDK being unavailable, reports granted false without
        // showing any UI.
        setResult(Activity.RESULT_OK, Intent().putExtra("granted", false))
        finish()
      }
    }
  }
}
