/*
 * Reverse-geocodes the Location in each incoming Intent on the IntentService worker thread and
 * reports the outcome through the ResultReceiver carried in that same Intent. The Intent needs a
 * "receiver" extra and a "location" extra. Without a receiver, handling stops and nothing is sent.
 * Otherwise one result goes back: code 1 with an "address" Parcelable, or code 0 with an "error"
 * string.
 */
package fm.backtracks.analytics.android.util.location

import android.app.IntentService
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.ResultReceiver
import fm.backtracks.analytics.android.log.Logger
import java.io.IOException
import java.util.Locale

internal class FetchAddressIntentService : IntentService("FetchAddress") {
  /**
   * Overwritten by each request, so it refers only to the receiver of the Intent being handled.
   */
  var resultReceiver: ResultReceiver? = null

  override fun onHandleIntent(intent: Intent?) {
    Logger.instance.debug("[LOC]: Geocoder service handling new request...")
    var errorMessage = ""

    resultReceiver = intent?.getParcelableExtra("receiver")
    if (intent == null || resultReceiver == null) {
      Logger.instance.debug("[LOC]: No receiver received. There is nowhere to send the results.")
      return
    }

    // Get the location passed to this service through an extra.
    val location = intent.getParcelableExtra<Location>("location")

    if (location == null) {
      Logger.instance.debug("[LOC]: No location data provided")
      val bundle = Bundle()
      bundle.putString("error", "[LOC]: No location data provided")
      resultReceiver?.send(0, bundle)
      return
    }

    val geocoder = Geocoder(this, Locale.getDefault())
    // Starts empty so that a caught geocoder exception falls through to the no-address branch
    // below.
    var addresses: MutableList<Address?> = mutableListOf()
    try {
      // Asks for at most two results, and a null return becomes an empty list.
      addresses = geocoder.getFromLocation(location.latitude, location.longitude, 2) ?: mutableListOf()
    } catch (ioException: IOException) {
      // Catch network or other I/O problems.
      errorMessage = "Service not available"
      Logger.instance.error("[LOC]: " + errorMessage, ioException)
    } catch (illegalArgumentException: IllegalArgumentException) {
      // Catch invalid latitude or longitude values.
      errorMessage = "Illegal arguments received"
      Logger.instance.error("[LOC]: " + errorMessage + ". Latitude = " + location.latitude + " , " +
          "Longitude = " + location.longitude, illegalArgumentException)
    }

    // Handle case where no address was found.
    if (addresses.isEmpty()) {
      // A caught exception has already set the message, so this generic text is used only when the
      // lookup ran and found nothing.
      if (errorMessage.isEmpty()) {
        errorMessage = "No Address Found"
        Logger.instance.debug("[LOC]: " + errorMessage)
      }
      val bundle = Bundle()
      bundle.putString("error", errorMessage)
      resultReceiver?.send(0, bundle)
    } else {
      // Only the first of the returned addresses is sent.
      val address = addresses[0]
      Logger.instance.debug("[LOC]: Address found: " + address)
      val bundle = Bundle()
      bundle.putParcelable("address", address)
      resultReceiver?.send(1, bundle)
    }
  }
}
