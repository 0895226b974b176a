/*
 * Tests the native module as a host app would get it. Each promise is a recorder proxy, so
 * outcomes are compared as lists such as ["resolve", true]. The offer map shared by all tests
 * feeds showOffer; screen tests build the activity from the notification's saved intent. The
 * backend tests use respond to start a local HttpServer, sync a session, tap a notification action
 * and wait until the receiver logs "ok=" before reading what the server got.
 */
package ru.bribeza.driver.offer

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The module as the host gets it: from OfferFullscreenPackage. */
fun hostModule(app: Application) =
  OfferFullscreenPackage().createNativeModules(BridgeReactContext(app)).single()
    as OfferFullscreenModule

/** A Promise that records each call as [method, args...], in place of React Native's. */
fun recorder(calls: MutableList<Any?>) = Proxy.newProxyInstance(
  Promise::class.java.classLoader, arrayOf(Promise::class.java),
) { _, m, args -> calls.addAll(listOf(m.name) + args.orEmpty()); null } as Promise

/**
 * Offer id of-7, order 42 and a 30 s expiry; the assertions below check these exact values.
 */
val offer = JavaOnlyMap.of(
  "offerId", "of-7", "orderNumber", 42, "pickup", "Ленина 1", "destination", "Вокзал",
  "priceText", "350 ₽", "distanceText", "4,2 км", "tariffName", "Эконом", "expiresInS", 30,
)

/** Waits, 15 s at most, for the receiver to log the outcome once OfferApi's thread is done. */
fun awaitOutcome() {
  val deadline = System.currentTimeMillis() + 15_000
  // Polls the receiver's log every 20 ms; once 15 s pass the assertion fails the test instead of
  // waiting forever.
  while (ShadowLog.getLogsForTag(OfferActionReceiver.TAG).none { "ok=" in it.msg }) {
    assertTrue(System.currentTimeMillis() < deadline)
    Thread.sleep(20)
  }
}

@RunWith(RobolectricTestRunner::class)
class OfferFullscreenTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = hostModule(app)
  private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  /**
   * The shadowed window manager lists added overlay views, which is how the bubble tests see the
   * bubble.
   */
  private val windows = Shadow.extract<ShadowWindowManagerImpl>(
    app.getSystemService(Context.WINDOW_SERVICE) as WindowManager,
  )

  /**
   * Removes any bubble so its overlay view cannot carry into the next test.
   */
  @After fun hideBubble() = module.hideMeterBubble()

  private fun call(block: (Promise) -> Unit) = mutableListOf<Any?>().also { block(recorder(it)) }

  @Test fun meterBubbleShowsOnceUpdatesAndHides() {
    module.showMeterBubble("100 ₽", "1 км")
    // Without the overlay grant, show adds no view at all.
    assertTrue(windows.views.isEmpty())
    ShadowSettings.setCanDrawOverlays(true)
    module.showMeterBubble("100 ₽", "1 км")
    module.showMeterBubble("120 ₽", "2 км")
    module.updateMeterBubble("150 ₽", "3 км")
    // Runs work the module posted to the main looper before the window list is checked.
    shadowOf(Looper.getMainLooper()).idle()
    // Two shows and an update still leave one view, holding the latest price.
    assertEquals(1, windows.views.size)
    assertEquals("150 ₽", ((windows.views[0] as ViewGroup).getChildAt(0) as TextView).text)
    module.hideMeterBubble()
    assertTrue(windows.views.isEmpty())
  }

  private fun assertSettingsOpened(action: String) {
    val started = shadowOf(app).nextStartedActivity
    assertEquals(action, started.action)
    assertEquals("package:${app.packageName}", started.dataString)
  }

  @Test fun overlayPermissionResolvesAndOpensSettings() {
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(listOf("resolve", true), call(module::canDrawOverlay))
    module.requestOverlayPermission()
    assertSettingsOpened(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
  }

  @Test fun batteryResolvesExemption() {
    // A fresh app is not exempt, so the first answer is false.
    assertEquals(listOf("resolve", false), call(module::isBatteryUnrestricted))
    shadowOf(app.getSystemService(PowerManager::class.java))
      .setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(listOf("resolve", true), call(module::isBatteryUnrestricted))
  }

  @Test fun fullScreenPermissionResolvesAndOpensSettings() {
    // Robolectric's system service refuses full-screen intents on 14 and later.
    assertEquals(listOf("resolve", false), call(module::canUseFullScreenIntent))
    module.openFullScreenIntentSettings()
    assertSettingsOpened(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
  }

  @Test fun showOfferRejectsBlankIdPostsOfferAndDismissRemovesIt() {
    val rejected = call { module.showOffer(JavaOnlyMap.of("offerId", " "), it) }
    // A blank id is rejected with code E_OFFER and nothing is posted; take(2) ignores the message
    // arguments.
    assertEquals(listOf("reject", "E_OFFER"), rejected.take(2))
    assertTrue(shadowOf(nm).allNotifications.isEmpty())
    assertEquals(listOf("resolve", true), call { module.showOffer(offer, it) })
    val n = shadowOf(nm).getNotification(OfferActionReceiver.NOTIFICATION_ID)
    assertEquals(3, n.actions.size)
    // savedIntent exposes the activity intent wrapped in the PendingIntent.
    val screen = shadowOf(n.fullScreenIntent).savedIntent
    assertEquals("of-7", screen.getStringExtra(OfferActionReceiver.EXTRA_OFFER_ID))
    assertEquals("350 ₽", screen.getStringExtra(OfferActionReceiver.EXTRA_PRICE))
    assertEquals(42, screen.getIntExtra(OfferActionReceiver.EXTRA_ORDER_NUMBER, 0))
    module.dismissOffer()
    assertTrue(shadowOf(nm).allNotifications.isEmpty())
  }

  @Test fun screenShowsOfferAndAcceptSendsEta() {
    call { module.showOffer(offer, it) }
    val n = shadowOf(nm).getNotification(OfferActionReceiver.NOTIFICATION_ID)
    val screen = Robolectric.buildActivity(
      OfferFullscreenActivity::class.java, shadowOf(n.fullScreenIntent).savedIntent,
    ).setup().get()
    val root = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    // Buttons are TextViews, so every child of the layout maps here.
    val views = (0 until root.childCount).map { root.getChildAt(it) as TextView }
    assertTrue(views.any { it.text == "350 ₽" })
    views.filterIsInstance<Button>().single { it.text == "Принять · 10 мин" }.performClick()
    // single checks that the tap sent exactly one broadcast.
    val sent = shadowOf(app).broadcastIntents.single()
    assertEquals(OfferActionReceiver.ACTION_ACCEPT_ETA, sent.action)
    assertEquals(10, sent.getIntExtra(OfferActionReceiver.EXTRA_ETA, 0))
    // The tap also finishes the screen.
    assertTrue(screen.isFinishing)
  }

  /** Taps notification action [index] against an in-process backend; returns what it received. */
  private fun respond(index: Int, session: Boolean): Pair<String?, JSONObject>? {
    val got = LinkedBlockingQueue<Pair<String?, JSONObject>>()
    // Port 0 lets the system pick a free port, read back below for the session URL.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/api/driver/offers/respond") { ex ->
      val body = JSONObject(ex.requestBody.readBytes().decodeToString())
      got += ex.requestHeaders.getFirst("Authorization") to body
      // A length of -1 answers with headers only, no body.
      ex.sendResponseHeaders(200, -1)
      ex.close()
    }
    server.start()
    try {
      // Robolectric gives each test a fresh application, so without this no token is stored.
      if (session) module.syncSession("tok", "http://127.0.0.1:${server.address.port}/")
      call { module.showOffer(offer, it) }
      val n = shadowOf(nm).getNotification(OfferActionReceiver.NOTIFICATION_ID)
      n.actions[index].actionIntent.send()
      shadowOf(Looper.getMainLooper()).idle()
      // Handling the action must already have removed the notification.
      assertTrue(shadowOf(nm).allNotifications.isEmpty())
      awaitOutcome()
      // Returns null when the backend got nothing within 1 s, which nothingIsSentWithoutSession
      // expects.
      return got.poll(1, TimeUnit.SECONDS)
    } finally {
      server.stop(0)
    }
  }

  @Test fun acceptPostsDecisionWithBearerAndEta() {
    // Action 1 is the accept choice with a 5-minute ETA.
    val (auth, body) = respond(1, session = true)!!
    assertEquals("Bearer tok", auth)
    assertEquals("of-7", body.getString("offerId"))
    assertTrue(body.getBoolean("accept"))
    assertEquals(5, body.getInt("etaMinutes"))
    assertEquals("Принято · 5 мин", ShadowToast.getTextOfLatestToast())
  }

  @Test fun declinePostsNoEta() {
    // Action 0 is decline.
    val (_, body) = respond(0, session = true)!!
    assertFalse(body.getBoolean("accept"))
    assertFalse(body.has("etaMinutes"))
    assertEquals("Отказ отправлен", ShadowToast.getTextOfLatestToast())
  }

  @Test fun nothingIsSentWithoutSession() {
    assertNull(respond(1, session = false))
  }
}
