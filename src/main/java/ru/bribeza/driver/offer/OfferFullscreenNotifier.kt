/*
 * Posts one offer notification under the receiver's fixed NOTIFICATION_ID, so a new offer replaces
 * the old one. The notification's content and full-screen intents open OfferFullscreenActivity
 * with the offer in extras, and its three actions broadcast the same intents that choiceIntent
 * builds for the screen's buttons. dismiss undoes both halves, and the last two functions check
 * and open the full-screen permission on 14 and later.
 */
package ru.bribeza.driver.offer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import ru.bribeza.driver.offer.OfferActionReceiver as Receiver

/**
 * Posts the offer as one high-importance notification whose full-screen intent opens
 * OfferFullscreenActivity; its actions and the screen's buttons are the same three choices.
 */
object OfferFullscreenNotifier {
  private const val CHANNEL_ID = "offer_fullscreen"

  /** Label, receiver action and ETA of each choice: decline, accept in 5 or in 10 minutes. */
  val choices = listOf(
    Triple("Отказаться", Receiver.ACTION_DECLINE, null),
    Triple("Принять · 5 мин", Receiver.ACTION_ACCEPT_ETA, 5),
    Triple("Принять · 10 мин", Receiver.ACTION_ACCEPT_ETA, 10),
  )

  /**
   * An explicit broadcast to the receiver; decline has a null ETA and so carries no EXTRA_ETA at
   * all, which the tests see as a request without etaMinutes.
   */
  fun choiceIntent(context: Context, offerId: String, action: String, eta: Int?): Intent =
    Intent(context, Receiver::class.java)
      .setAction(action)
      .putExtra(Receiver.EXTRA_OFFER_ID, offerId)
      .apply { if (eta != null) putExtra(Receiver.EXTRA_ETA, eta) }

  fun show(
    context: Context,
    offerId: String,
    orderNumber: Int?,
    pickup: String,
    destination: String,
    priceText: String,
    distanceText: String,
    tariffName: String?,
    expiresInS: Int,
  ) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Order number 42 gives the title with "№42"; without a number the plain title is used.
    val title = if (orderNumber != null) "Новый заказ №$orderNumber" else "Новый заказ"
    val body = "$pickup → $destination\n$priceText · $distanceText"
    val screen = Intent(context, OfferFullscreenActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      .putExtra(Receiver.EXTRA_OFFER_ID, offerId)
      .putExtra(Receiver.EXTRA_TITLE, title)
      .putExtra(Receiver.EXTRA_BODY, body)
      .putExtra(Receiver.EXTRA_PICKUP, pickup)
      .putExtra(Receiver.EXTRA_DESTINATION, destination)
      .putExtra(Receiver.EXTRA_PRICE, priceText)
      .putExtra(Receiver.EXTRA_DISTANCE, distanceText)
      .putExtra(Receiver.EXTRA_TARIFF, tariffName)
      .putExtra(Receiver.EXTRA_EXPIRES, expiresInS)
    if (orderNumber != null) screen.putExtra(Receiver.EXTRA_ORDER_NUMBER, orderNumber)
    // FLAG_UPDATE_CURRENT makes a later show with the same request code overwrite the extras, so
    // the screen always opens on the newest offer. Intent matching ignores extras, so the two
    // accept choices, which share one action, need the separate codes 1 to 3 used below: with a
    // single code both buttons would send ETA 10.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val screenIntent = PendingIntent.getActivity(context, 0, screen, flags)

    // Channels and setTimeoutAfter exist only from 8.0; older systems get maximum priority and no
    // timeout, leaving the screen's own timer as the only expiry.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Заказы", NotificationManager.IMPORTANCE_HIGH),
      )
      Notification.Builder(context, CHANNEL_ID).apply {
        if (expiresInS > 0) setTimeoutAfter(expiresInS * 1000L)
      }
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(context).setPriority(Notification.PRIORITY_MAX)
    }
    builder
      .setSmallIcon(context.applicationInfo.icon)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setCategory(Notification.CATEGORY_CALL)
      .setContentIntent(screenIntent)
      .setFullScreenIntent(screenIntent, true)
    // Each choice takes its own request code, so the three PendingIntents stay apart.
    choices.forEachIndexed { i, (label, action, eta) ->
      val pi = PendingIntent.getBroadcast(
        context, i + 1, choiceIntent(context, offerId, action, eta), flags,
      )
      builder.addAction(Notification.Action.Builder(null, label, pi).build())
    }
    nm.notify(Receiver.NOTIFICATION_ID, builder.build())
  }

  /**
   * The screen can stay open after its notification is gone, so each is closed separately.
   */
  fun dismiss(context: Context) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.cancel(Receiver.NOTIFICATION_ID)
    OfferFullscreenActivity.close()
  }

  fun canUseFullScreenIntent(context: Context): Boolean {
    // Below 14 full-screen intents need no runtime grant; from 14 the system may refuse them.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return nm.canUseFullScreenIntent()
  }

  fun openFullScreenSettings(context: Context) {
    try {
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        Intent(
          Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:${context.packageName}"),
        )
      } else {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
      }
      // The context need not be an Activity, so a new task is required; a failure to open either
      // settings page is ignored without a signal.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    } catch (_: Exception) {}
  }
}
