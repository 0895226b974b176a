/*
 * Sends a driver's accept or decline for an offer as an authenticated JSON POST. The work runs on
 * one shared single-thread executor, so requests leave in the order they were submitted and never
 * on the caller's thread. The token and base URL are read from OfferSessionStore at send time, so
 * they must have been saved first. onDone runs on the executor thread and always gets a result:
 * false for a missing session, a non-2xx code or an exception.
 */
package ru.bribeza.driver.offer

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object OfferApi {
  private const val TAG = "OfferFullscreen"
  private val io = Executors.newSingleThreadExecutor()

  fun respond(
    context: Context,
    offerId: String,
    accept: Boolean,
    etaMinutes: Int?,
    onDone: ((Boolean) -> Unit)? = null,
  ) {
    io.execute {
      var ok = false
      try {
        val token = OfferSessionStore.token(context)
        // Trailing slashes are trimmed so a base ending in a slash does not produce a double slash
        // before the path.
        val apiUrl = OfferSessionStore.apiUrl(context)?.trimEnd('/')
        if (token.isNullOrBlank() || apiUrl.isNullOrBlank()) {
          Log.w(TAG, "No session for respond")
          return@execute
        }
        val url = URL("$apiUrl/api/driver/offers/respond")
        val body = JSONObject()
          .put("offerId", offerId)
          .put("accept", accept)
          .apply {
            // The ETA is sent only on acceptance. For example, accepting with 7 gives offerId,
            // accept true and etaMinutes 7, while on a decline it is dropped even if passed.
            if (accept && etaMinutes != null) {
              put("etaMinutes", etaMinutes)
            }
          }
          .toString()
        val conn = (url.openConnection() as HttpURLConnection).apply {
          requestMethod = "POST"
          connectTimeout = 12000
          readTimeout = 12000
          doOutput = true
          setRequestProperty("Content-Type", "application/json")
          setRequestProperty("Authorization", "Bearer $token")
          setRequestProperty("Accept", "application/json")
        }
        conn.outputStream.use { it.write(body.toByteArray()) }
        // Reading responseCode sends the request and waits for the reply. The body is never read,
        // and any 2xx code counts as success.
        val code = conn.responseCode
        conn.disconnect()
        ok = code in 200..299
      } catch (e: Exception) {
        Log.e(TAG, "respond failed", e)
      } finally {
        onDone?.invoke(ok)
      }
    }
  }
}
