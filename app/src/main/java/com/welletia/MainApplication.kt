/*
 * Sets up the React Native host for the app: the autolinked package list plus three packages added
 * by hand, index as the JS entry module, Hermes on, and the new architecture and developer support
 * off. onCreate loads native libraries through SoLoader with the merged mapping.
 */
package com.welletia

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.PackageList
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

open class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): MutableList<ReactPackage> =
            PackageList(this).packages.apply {
              add(LivelongHealthConnectPackage())
              add(MedicationVoiceAlarmPackage())
              add(SleepTrackingForegroundPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        // With developer support off, the app runs the bundled JavaScript rather than loading it
        // from a development server.
        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }

}
