/*
 * Hands React Native one MedicationVoiceAlarmModule, built on the ReactApplicationContext passed
 * in for each package load.
 */
package com.welletia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MedicationVoiceAlarmPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(MedicationVoiceAlarmModule(reactContext))

  /**
   * This package exports no native UI components.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
