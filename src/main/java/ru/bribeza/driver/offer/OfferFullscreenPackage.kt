/*
 * Exposes OfferFullscreenModule as the only native module and adds no view managers, because every
 * screen here is built natively outside React's view tree.
 */
package ru.bribeza.driver.offer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The module's start: the host app adds OfferFullscreenPackage() to its package list, and JS then
 * reaches NativeModules.OfferFullscreen.
 */
class OfferFullscreenPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(OfferFullscreenModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
