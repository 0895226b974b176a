/*
 * Exposes the meter bubble, the full-screen offer notification, session storage and permission
 * checks to React Native JavaScript under the name held in NAME. Most methods forward directly to
 * MeterBubble, OfferSessionStore or OfferFullscreenNotifier, and queries return their answer
 * through a Promise. showOffer turns a loosely typed ReadableMap into typed arguments with
 * defaults before posting the offer.
 */
package ru.bribeza.driver.offer

import android.content.Context
import android.os.PowerManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = OfferFullscreenModule.NAME)
class OfferFullscreenModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun showMeterBubble(price: String, distance: String) {
    MeterBubble.show(reactContext, price, distance)
  }

  @ReactMethod
  fun updateMeterBubble(price: String, distance: String) {
    // This takes effect only after showMeterBubble has attached the bubble.
    MeterBubble.update(price, distance)
  }

  @ReactMethod
  fun hideMeterBubble() {
    MeterBubble.hide(reactContext)
  }

  @ReactMethod
  fun canDrawOverlay(promise: Promise) {
    // Resolves with a boolean saying whether overlays may currently be drawn.
    promise.resolve(MeterBubble.canShow(reactContext))
  }

  @ReactMethod
  fun requestOverlayPermission() {
    MeterBubble.requestPermission(reactContext)
  }

  @ReactMethod
  fun syncSession(token: String?, apiUrl: String?) {
    // OfferApi reads these values later when the driver responds from the notification.
    OfferSessionStore.save(reactContext, token, apiUrl)
  }

  @ReactMethod
  fun showOffer(payload: ReadableMap, promise: Promise) {
    try {
      val offerId = payload.getString("offerId") ?: ""
      // A blank or null offerId rejects the promise with E_OFFER before anything is posted.
      if (offerId.isBlank()) {
        promise.reject("E_OFFER", "offerId required")
        return
      }
      // orderNumber is null when the key is absent or holds null, so the notifier can leave it
      // out.
      val orderNumber = if (payload.hasKey("orderNumber") && !payload.isNull("orderNumber")) {
        payload.getInt("orderNumber")
      } else {
        null
      }
      // Null text fields become empty strings, while tariffName is allowed to stay null.
      val pickup = payload.getString("pickup") ?: ""
      val destination = payload.getString("destination") ?: ""
      val priceText = payload.getString("priceText") ?: ""
      val distanceText = payload.getString("distanceText") ?: ""
      val tariffName = payload.getString("tariffName")
      // An absent or null expiry is passed on as 0.
      val expiresInS = if (payload.hasKey("expiresInS") && !payload.isNull("expiresInS")) {
        payload.getInt("expiresInS")
      } else {
        0
      }

      OfferFullscreenNotifier.show(
        reactContext,
        offerId = offerId,
        orderNumber = orderNumber,
        pickup = pickup,
        destination = destination,
        priceText = priceText,
        distanceText = distanceText,
        tariffName = tariffName,
        expiresInS = expiresInS,
      )
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("E_OFFER", e.message, e)
    }
  }

  @ReactMethod
  fun dismissOffer() {
    OfferFullscreenNotifier.dismiss(reactContext)
  }

  @ReactMethod
  fun canUseFullScreenIntent(promise: Promise) {
    promise.resolve(OfferFullscreenNotifier.canUseFullScreenIntent(reactContext))
  }

  @ReactMethod
  fun openFullScreenIntentSettings() {
    OfferFullscreenNotifier.openFullScreenSettings(reactContext)
  }

  @ReactMethod
  fun isBatteryUnrestricted(promise: Promise) {
    // If the power check throws, the method reports false instead of rejecting.
    try {
      val pm = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
      promise.resolve(pm.isIgnoringBatteryOptimizations(reactContext.packageName))
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  companion object {
    const val NAME = "OfferFullscreen"
  }
}
