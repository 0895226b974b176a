/*
 * Builds the lock-screen offer view at runtime from intent extras and adds one button per entry of
 * OfferFullscreenNotifier.choices. A tap broadcasts that choice and finishes; expiry finishes
 * through a delayed post on the main-thread handler, which onDestroy cancels. The companion's
 * shown reference is set in onCreate and cleared in onDestroy, so OfferFullscreenNotifier.dismiss
 * can close whichever instance is up.
 */
package ru.bribeza.driver.offer

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import ru.bribeza.driver.offer.OfferActionReceiver as Receiver

/**
 * The offer screen that the notification's full-screen intent opens over the lock screen. Its views
 * are built in code, as MeterBubble's are; each button sends its choice to OfferActionReceiver.
 */
class OfferFullscreenActivity : Activity() {
  private val handler = Handler(Looper.getMainLooper())

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // From 8.1 these activity methods replace the window flags used below, which are deprecated
    // there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
    // Without an offer id no choice could be sent, so the screen finishes before it builds views
    // or becomes the shown instance.
    val offerId = intent.getStringExtra(Receiver.EXTRA_OFFER_ID) ?: return finish()
    shown = this
    // 24 dp in pixels: at density 2.0 that is 48 px on each side.
    val pad = (24 * resources.displayMetrics.density).toInt()
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(pad, pad, pad, pad)
      setBackgroundColor(Color.parseColor("#161A21"))
    }
    val lines = listOf(
      Receiver.EXTRA_TITLE to 22f,
      Receiver.EXTRA_PRICE to 30f,
      Receiver.EXTRA_DISTANCE to 16f,
      Receiver.EXTRA_PICKUP to 18f,
      Receiver.EXTRA_DESTINATION to 18f,
      Receiver.EXTRA_TARIFF to 16f,
    )
    for ((key, size) in lines) {
      val value = intent.getStringExtra(key)
      // Missing or blank extras add no line; a null tariff, for example, is skipped.
      if (value.isNullOrBlank()) continue
      root.addView(TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.WHITE)
      })
    }
    for ((label, action, eta) in OfferFullscreenNotifier.choices) {
      root.addView(Button(this).apply {
        text = label
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.parseColor(if (eta == null) "#C62828" else "#2E7D32"))
        setOnClickListener {
          sendBroadcast(OfferFullscreenNotifier.choiceIntent(context, offerId, action, eta))
          finish()
        }
      })
    }
    setContentView(root)
    // The screen closes itself when the offer runs out.
    val expiresInS = intent.getIntExtra(Receiver.EXTRA_EXPIRES, 0)
    // The test offer's 30 s gives 30000 ms; 0 or less sets no timer, and the Long factor keeps
    // large values from overflowing Int.
    if (expiresInS > 0) handler.postDelayed({ finish() }, expiresInS * 1000L)
  }

  override fun onDestroy() {
    handler.removeCallbacksAndMessages(null)
    // An older instance destroyed after a newer one's onCreate must leave the newer reference in
    // place.
    if (shown === this) shown = null
    super.onDestroy()
  }

  companion object {
    /** The screen now showing, so that dismiss can close it. */
    private var shown: OfferFullscreenActivity? = null

    fun close() {
      shown?.finish()
    }
  }
}
