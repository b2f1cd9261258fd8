/*
 * Checks under Robolectric that the app starts as MainApplication and that the packages from its
 * ReactNativeHost register every module JavaScript asks for by name. It also checks that the app
 * config module exposes exactly its five constants.
 */
package com.welletia

import com.facebook.react.NativeModuleRegistryBuilder
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  private val harness = ReactHarness()

  /** The README's start: React Native's registry built from the host's packages. */
  @Test
  fun bootRegistersEveryPackageModule() {
    val app = harness.app
    assertTrue(app is MainApplication)
    // The registry is built here from the host's packages, as React Native itself does.
    val builder = NativeModuleRegistryBuilder(harness.context, null)
    // The host's getPackages is protected: React Native reads it from inside ReactNativeHost.
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    (getPackages.invoke((app as ReactApplication).reactNativeHost) as List<*>)
      .forEach { builder.processPackage(it as ReactPackage) }
    val registry = builder.build()
    // JavaScript reaches each module by name; React Native creates it on that first access.
    listOf(
      "LivelongHealthConnect", "LivelongLocation", "LivelongDocumentModule", "LivelongContacts",
      "LivelongEmergencyCall", "LivelongGameSound", "LivelongBilling", "WelleTiaAppConfig",
      "LivelongPulseMeasure", "LivelongTorch", "MedicationVoiceAlarm",
    ).forEach { name ->
      assertTrue(registry.hasModule(name))
      // The module's own name must equal the name it is registered under.
      assertEquals(name, registry.getModule(name).name)
      println("module: $name")
    }
  }

  @Test
  fun appConfigGivesItsFiveConstants() {
    // getConstantsMap is read as a JavaOnlyMap so its keys can be compared as a set.
    val constants = WelleTiaAppConfigModule(harness.context).getConstantsMap() as JavaOnlyMap
    assertEquals(
      setOf("apiUrl", "aiApiUrl", "silverProductId", "goldProductId", "premiumProductId"),
      constants.toHashMap().keys,
    )
    // Of the five constants, only the gold product id is pinned to a value.
    assertEquals("kill_gold_monthly", constants.getString("goldProductId"))
  }
}
