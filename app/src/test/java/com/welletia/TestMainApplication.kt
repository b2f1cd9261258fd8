package com.welletia

import com.facebook.soloader.SoLoader

/**
 * Robolectric boots this in place of MainApplication: SoLoader finds no native library folder on
 * the JVM, so it is put in test mode before MainApplication.onCreate runs.
 */
class TestMainApplication : MainApplication() {
  override fun onCreate() {
    SoLoader.setInTestMode()
    super.onCreate()
  }
}
