package com.facebook.react

import com.facebook.react.shell.MainReactPackage

/**
 * Stands where React Native's autolinking writes its generated list: the packages of the linked
 * JavaScript libraries. No JavaScript library is linked to this app, so the list holds only React
 * Native's own MainReactPackage, and the app appends its packages to it.
 */
class PackageList(@Suppress("UNUSED_PARAMETER") reactNativeHost: ReactNativeHost) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
