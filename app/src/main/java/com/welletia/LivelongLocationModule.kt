/*
 * Gives JavaScript two promise-based ways to get the device location, both through the Google Play
 * services fused location client. Both check location permission first. getCurrentLocation asks
 * for a fresh, high-accuracy fix and falls back to the last known location when that fix comes
 * back null. The last-known path resolves null when no location exists. Results reach JavaScript
 * as a map of latitude, longitude and accuracy.
 */
package com.welletia

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

class LivelongLocationModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  private val tag = "LivelongLocation"

  /**
   * Created once at construction and shared by both lookup paths.
   */
  private val fusedClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(reactContext)

  /**
   * This is the name JavaScript uses to look the module up, so changing it breaks existing
   * callers.
   */
  override fun getName(): String = "LivelongLocation"

  @ReactMethod
  fun getCurrentLocation(promise: Promise) {
    // Rejecting with a fixed code lets JavaScript tell a permission problem apart from a failed
    // fetch.
    if (!hasLocationPermission()) {
      Log.w(tag, "Location permission not granted")
      promise.reject("LOCATION_PERMISSION_DENIED", "Location permission not granted")
      return
    }

    val cancellationTokenSource = CancellationTokenSource()
    // setMaxUpdateAgeMillis(5_000) allows a cached fix up to 5 s old. For example, a fix from 3 s
    // ago is returned at once, while one from 8 s ago is not accepted and a new fix is requested.
    val request =
      CurrentLocationRequest.Builder()
        .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
        .setMaxUpdateAgeMillis(5_000)
        .build()

    fusedClient
      .getCurrentLocation(request, cancellationTokenSource.token)
      .addOnSuccessListener { location ->
        if (location != null) {
          Log.d(tag, "Current location: , acc=")
          promise.resolve(locationToMap(location.latitude, location.longitude, location.accuracy.toDouble()))
        } else {
          Log.d(tag, "Current location null, falling back to last known")
          // A null fix is not an error here, so the promise is settled by the last-known lookup
          // instead.
          resolveLastKnownLocation(promise)
        }
      }
      .addOnFailureListener { error ->
        Log.e(tag, "Current location failed", error)
        // A failure rejects at once, with no fallback to the last known location.
        promise.reject("LOCATION_FETCH_FAILED", error)
      }
  }

  @ReactMethod
  fun getLastKnownLocation(promise: Promise) {
    if (!hasLocationPermission()) {
      Log.w(tag, "Location permission not granted")
      promise.reject("LOCATION_PERMISSION_DENIED", "Location permission not granted")
      return
    }

    resolveLastKnownLocation(promise)
  }

  /**
   * Both public methods use this path. Each branch settles the promise exactly once: it resolves a
   * map, resolves null or rejects.
   */
  private fun resolveLastKnownLocation(promise: Promise) {
    fusedClient
      .lastLocation
      .addOnSuccessListener { location ->
        if (location != null) {
          Log.d(tag, "Last known location: , acc=")
          promise.resolve(locationToMap(location.latitude, location.longitude, location.accuracy.toDouble()))
        } else {
          Log.w(tag, "Last known location unavailable")
          // Resolving null rather than rejecting lets callers treat "no location yet" as an empty
          // result, separate from LOCATION_LAST_FAILED.
          promise.resolve(null)
        }
      }
      .addOnFailureListener { error ->
        Log.e(tag, "Last known location failed", error)
        promise.reject("LOCATION_LAST_FAILED", error)
      }
  }

  /**
   * Either permission is enough. With only coarse permission the fix is approximate, and the
   * accuracy value shows that.
   */
  private fun hasLocationPermission(): Boolean {
    val fine = ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    return fine || coarse
  }

  /**
   * Callers convert Location.accuracy, a Float in metres, to Double, because WritableMap stores
   * numbers as doubles.
   */
  private fun locationToMap(latitude: Double, longitude: Double, accuracy: Double): WritableMap =
    Arguments.createMap().apply {
      putDouble("latitude", latitude)
      putDouble("longitude", longitude)
      putDouble("accuracy", accuracy)
    }
}
