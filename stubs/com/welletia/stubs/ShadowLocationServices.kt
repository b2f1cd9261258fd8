package com.welletia.stubs

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

/**
 * Stand-in for Play services' fused location provider, which the JVM does not have (its client
 * fails with API_UNAVAILABLE). The client hands getCurrentLocation and getLastLocation on to
 * Android's LocationManager, whose last known fix a test simulates, as completed Tasks; no fix
 * gives null. Other members are not called and throw.
 */
@Implements(LocationServices::class, isInAndroidSdk = false)
class ShadowLocationServices {
  companion object {
    @JvmStatic
    @Implementation
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
      Proxy.newProxyInstance(
        FusedLocationProviderClient::class.java.classLoader,
        arrayOf(FusedLocationProviderClient::class.java),
      ) { _, method, _ ->
        when (method.name) {
          "getCurrentLocation", "getLastLocation" -> Tasks.forResult(lastKnownLocation(context))
          else -> throw UnsupportedOperationException(method.name)
        }
      } as FusedLocationProviderClient

    private fun lastKnownLocation(context: Context): Location? {
      val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }
  }
}
