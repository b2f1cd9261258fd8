/*
 * Registers this app's native modules with React Native. The bridge calls createNativeModules, and
 * the ten modules it returns all share the same application context. No custom views are exposed,
 * so createViewManagers returns an empty list.
 */
package com.welletia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class LivelongHealthConnectPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      LivelongHealthConnectModule(reactContext),
      LivelongLocationModule(reactContext),
      LivelongDocumentModule(reactContext),
      LivelongContactsModule(reactContext),
      LivelongEmergencyCallModule(reactContext),
      LivelongGameSoundModule(reactContext),
      LivelongBillingModule(reactContext),
      WelleTiaAppConfigModule(reactContext),
      LivelongPulseMeasureModule(reactContext),
      LivelongTorchModule(reactContext),
    )

  /**
   * An empty list means this package adds native modules only and no UI components.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
