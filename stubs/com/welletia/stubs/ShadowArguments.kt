package com.welletia.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for React Native's Arguments on the JVM: its maps and arrays are native
 * (WritableNativeMap and WritableNativeArray need React Native's C++ library), so createMap and
 * createArray give React Native's Java-only maps and arrays instead.
 */
@Implements(Arguments::class, isInAndroidSdk = false)
class ShadowArguments {
  companion object {
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic
    @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
  }
}
