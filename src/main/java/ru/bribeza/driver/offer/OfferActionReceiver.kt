/*
 * Handles the decline and accept-with-ETA buttons of the offer notification. A broadcast carrying
 * both an offer id and an action first cancels the notification. For the two known actions it then
 * hands the response to OfferApi, which runs it in the background, and shows a toast at once. The
 * server result is only logged. The companion holds the keys shared with the code that builds
 * these intents.
 */
package ru.bribeza.driver.offer

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

class OfferActionReceiver : BroadcastReceiver() {
  companion object {
    /**
     * A fixed id, so cancelling here removes the same notification the offer was posted under.
     */
    const val NOTIFICATION_ID = 71001
    const val ACTION_DECLINE = "ru.bribeza.driver.offer.DECLINE"
    const val ACTION_ACCEPT_ETA = "ru.bribeza.driver.offer.ACCEPT_ETA"
    const val EXTRA_OFFER_ID = "offerId"
    const val EXTRA_ETA = "etaMinutes"
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"
    const val EXTRA_ORDER_NUMBER = "orderNumber"
    const val EXTRA_PRICE = "priceText"
    const val EXTRA_DISTANCE = "distanceText"
    const val EXTRA_PICKUP = "pickup"
    const val EXTRA_DESTINATION = "destination"
    const val EXTRA_TARIFF = "tariffName"
    const val EXTRA_EXPIRES = "expiresInS"
    const val TAG = "OfferFullscreen"
  }

  override fun onReceive(context: Context, intent: Intent?) {
    intent ?: return
    // Without an offer id or an action, the broadcast is dropped and the notification stays up.
    val offerId = intent.getStringExtra(EXTRA_OFFER_ID) ?: return
    val action = intent.action ?: return

    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.cancel(NOTIFICATION_ID)

    // Any other action only cancels the notification.
    when (action) {
      ACTION_DECLINE -> {
        OfferApi.respond(context, offerId, accept = false, etaMinutes = null) { ok ->
          Log.i(TAG, "decline offer=$offerId ok=$ok")
        }
        // The toast appears before the server replies, so it confirms only that the request was
        // sent.
        Toast.makeText(context, "Отказ отправлен", Toast.LENGTH_SHORT).show()
      }
      ACTION_ACCEPT_ETA -> {
        // When the extra is missing, the ETA defaults to 5 minutes.
        val eta = intent.getIntExtra(EXTRA_ETA, 5)
        OfferApi.respond(context, offerId, accept = true, etaMinutes = eta) { ok ->
          Log.i(TAG, "accept offer=$offerId eta=$eta ok=$ok")
        }
        Toast.makeText(context, "Принято · $eta мин", Toast.LENGTH_SHORT).show()
      }
    }
  }
}
