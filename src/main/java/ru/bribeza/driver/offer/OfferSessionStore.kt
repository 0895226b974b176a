/*
 * Stores token and API URL together on each sync; passing null for either clears that key, so its
 * getter returns null.
 */
package ru.bribeza.driver.offer

import android.content.Context

/**
 * The driver's token and API URL as JS last synced them, kept in the app's SharedPreferences.
 */
object OfferSessionStore {
  private const val PREFS = "offer_session"

  fun save(context: Context, token: String?, apiUrl: String?) {
    prefs(context).edit().putString("token", token).putString("apiUrl", apiUrl).apply()
  }

  fun token(context: Context): String? = prefs(context).getString("token", null)

  fun apiUrl(context: Context): String? = prefs(context).getString("apiUrl", null)

  private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
