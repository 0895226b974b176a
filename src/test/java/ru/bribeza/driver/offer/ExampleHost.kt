/*
 * Runs the whole path once under Robolectric with real log output: it posts an offer, taps the
 * second action (accept in 5 minutes), lets the main looper deliver the broadcast, then waits for
 * the logged outcome.
 */
package ru.bribeza.driver.offer

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The README's example: plays React Native's part and no more. It takes the module as a host app
 * does, calls it as JS would, taps accept and prints what the backend at -Dapi.url answered.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test fun run() {
    ShadowLog.stream = System.out
    val app = RuntimeEnvironment.getApplication()
    val module = hostModule(app)
    // If -Dapi.url is not given, null is synced as the URL.
    module.syncSession("demo-token", System.getProperty("api.url"))
    val calls = mutableListOf<Any?>()
    module.showOffer(offer, recorder(calls))
    println("showOffer -> $calls")
    val nm = app.getSystemService(NotificationManager::class.java)
    val n = shadowOf(nm).getNotification(OfferActionReceiver.NOTIFICATION_ID)
    println("posted: ${n.extras.getString(Notification.EXTRA_TITLE)}")
    println(n.extras.getCharSequence(Notification.EXTRA_TEXT))
    println("actions: ${n.actions.joinToString { it.title }}; tapping ${n.actions[1].title}")
    n.actions[1].actionIntent.send()
    // Runs the queued broadcast on the main looper so the receiver handles the tap before the wait
    // starts.
    shadowOf(Looper.getMainLooper()).idle()
    awaitOutcome()
  }
}
