/*
 * Keeps at most one draggable overlay card above other apps, showing a bold price line over a
 * smaller distance line, with its views held in process-wide fields so show, update and hide can
 * be called from anywhere. show checks overlay permission and either refreshes an attached card
 * through update or builds a new one, wires its touch handling and adds it to the WindowManager.
 * The fields are recorded only once addView succeeds, and hide clears them all, so the next show
 * after a hide builds a fresh window.
 */
package ru.bribeza.driver.offer

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

object MeterBubble {
  /**
   * Non-null only while a card is attached; show uses it to choose between building a new window
   * and refreshing the text.
   */
  private var view: View? = null
  private var priceLabel: TextView? = null
  private var distanceLabel: TextView? = null

  fun canShow(context: Context): Boolean {
    return Settings.canDrawOverlays(context)
  }

  /**
   * NEW_TASK is needed because the given context need not be an Activity; any failure to open the
   * settings screen is ignored.
   */
  fun requestPermission(context: Context) {
    try {
      val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${context.packageName}"),
      )
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    } catch (_: Exception) {}
  }

  fun show(context: Context, price: String, distance: String) {
    if (!canShow(context)) return
    // Repeated show calls only refresh the text, so windows never stack.
    if (view != null) {
      update(price, distance)
      return
    }

    val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return
    val density = context.resources.displayMetrics.density

    val root = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(density, 14), dp(density, 10), dp(density, 14), dp(density, 10))
      background = GradientDrawable().apply {
        cornerRadius = dp(density, 16).toFloat()
        setColor(Color.parseColor("#E6161A21"))
        setStroke(dp(density, 1), Color.parseColor("#4DFFFFFF"))
      }
      elevation = dp(density, 8).toFloat()
    }
    val priceView = TextView(context).apply {
      this.text = price
      setTextColor(Color.WHITE)
      textSize = 19f
      setTypeface(typeface, Typeface.BOLD)
    }
    val distanceView = TextView(context).apply {
      this.text = distance
      setTextColor(Color.parseColor("#B7BDC8"))
      textSize = 13f
    }
    root.addView(priceView)
    root.addView(distanceView)

    // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; older releases fall back to
    // TYPE_PHONE.
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
      @Suppress("DEPRECATION")
      WindowManager.LayoutParams.TYPE_PHONE
    }

    // FLAG_NOT_FOCUSABLE keeps key focus with the app underneath, and WRAP_CONTENT sizes the
    // window to the card.
    val lp = WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      type,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT,
    ).apply {
      // With a top-start gravity, x and y are offsets from the top-left corner, so the card starts
      // 12 dp in and 120 dp down.
      gravity = Gravity.TOP or Gravity.START
      x = dp(density, 12)
      y = dp(density, 120)
    }

    // Dragging moves the bubble; a tap without a drag opens the app.
    var startX = 0
    var startY = 0
    var touchX = 0f
    var touchY = 0f
    var dragged = false
    root.setOnTouchListener { _, e ->
      when (e.action) {
        // Returning true on DOWN is what lets the listener go on receiving the MOVE and UP events
        // of the same gesture.
        MotionEvent.ACTION_DOWN -> {
          startX = lp.x
          startY = lp.y
          touchX = e.rawX
          touchY = e.rawY
          dragged = false
          true
        }
        MotionEvent.ACTION_MOVE -> {
          // Raw screen coordinates are used because the window moves under the finger, which would
          // distort view-relative positions.
          val deltaX = (e.rawX - touchX).toInt()
          val deltaY = (e.rawY - touchY).toInt()
          // Movement over 6 dp on either axis marks a drag. At density 2.0 that is 12 px, so a 10
          // px jitter still counts as a tap, although the card follows it.
          if (abs(deltaX) > dp(density, 6) || abs(deltaY) > dp(density, 6)) dragged = true
          lp.x = startX + deltaX
          lp.y = startY + deltaY
          // Layout update errors are ignored so a gesture never crashes the app.
          try {
            wm.updateViewLayout(root, lp)
          } catch (_: Throwable) {}
          true
        }
        MotionEvent.ACTION_UP -> {
          if (!dragged) openApp(context)
          true
        }
        else -> false
      }
    }

    // If addView throws, the fields stay null and a later show tries again from scratch.
    try {
      wm.addView(root, lp)
      view = root
      priceLabel = priceView
      distanceLabel = distanceView
    } catch (_: Throwable) {
    }
  }

  /**
   * Does nothing unless a card is attached. post runs the change on the view's UI thread, so
   * callers on other threads can use it, and the fields are read again inside in case hide ran in
   * between.
   */
  fun update(price: String, distance: String) {
    val v = priceLabel ?: return
    v.post {
      priceLabel?.text = price
      distanceLabel?.text = distance
    }
  }

  fun hide(context: Context) {
    val v = view ?: return
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    try {
      wm?.removeView(v)
    } catch (_: Throwable) {
    }
    // The state is reset even if removeView failed.
    view = null
    priceLabel = null
    distanceLabel = null
  }

  /**
   * SINGLE_TOP reuses the activity already on top instead of stacking another copy; exceptions
   * from startActivity are swallowed.
   */
  private fun openApp(context: Context) {
    val launch: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
    launch?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
      context.startActivity(launch)
    } catch (_: Throwable) {
    }
  }

  /**
   * Converts dp to pixels, truncating: 14 dp at density 2.75 gives 38.5, stored as 38.
   */
  private fun dp(density: Float, v: Int) = (v * density).toInt()
}
