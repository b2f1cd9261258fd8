/*
 * Exposes fixed configuration values to React Native JavaScript under the module name
 * "WelleTiaAppConfig".
 */
package com.welletia

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

class WelleTiaAppConfigModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "WelleTiaAppConfig"

  /**
   * Being blocking and synchronous, JavaScript gets the map directly as a return value instead of
   * a promise; a new map with the two URL keys and three product ids is built on each call.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getConstantsMap(): WritableMap {
    val constants = Arguments.createMap()
    constants.putString(
      "apiUrl",
      "https://backend.example"
    )
    constants.putString(
      "aiApiUrl",
      "https://backend.example"
    )
    constants.putString("silverProductId", "kill_silver_monthly")
    constants.putString("goldProductId", "kill_gold_monthly")
    constants.putString("premiumProductId", "kill_premium_monthly")
    return constants
  }
}
